package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import kotlin.reflect.KClass

/**
 * Looks up a ViewModel through Koin, kept in the store of the given owner (activity or fragment).
 */
object ViewModelResolver {
    fun <T : ViewModel> getViewModel(
        owner: ViewModelStoreOwner,
        clazz: KClass<T>,
        qualifier: Qualifier?,
        parameters: ParametersDefinition?
    ): T = owner.getViewModel(qualifier = qualifier, clazz = clazz, parameters = parameters)
}
