package unnamed

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import kotlin.reflect.KClass
import org.koin.androidx.viewmodel.ext.android.getViewModel as koinGetViewModel

/**
 * Koin view-model lookup scoped to this owner (activity or fragment): the same instance comes back
 * for the owner's whole life.
 */
fun <T : ViewModel> ViewModelStoreOwner.getViewModel(
    clazz: KClass<T>,
    qualifier: Qualifier? = null,
    parameters: ParametersDefinition? = null
): T = koinGetViewModel(qualifier, null, clazz, parameters)

/**
 * Same lookup with the owner passed in; it must also be a ViewModelStoreOwner (an activity or a
 * fragment).
 */
fun <T : ViewModel> resolve(
    owner: LifecycleOwner,
    clazz: KClass<T>,
    qualifier: Qualifier?,
    parameters: ParametersDefinition?
): T = (owner as ViewModelStoreOwner).getViewModel(clazz, qualifier, parameters)
