package unnamed

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import kotlin.reflect.KClass

/**
 * Looks up a ViewModel for a fragment in the store that [owner] returns (e.g. the host activity,
 * so the fragment and the activity share one instance).
 */
object FragmentViewModelResolver {
    @Suppress("UNUSED_PARAMETER")
    fun <T : ViewModel> resolve(
        fragment: Fragment,
        clazz: KClass<T>,
        qualifier: Qualifier?,
        owner: () -> ViewModelStoreOwner,
        parameters: ParametersDefinition?
    ): T = ViewModelResolver.getViewModel(owner(), clazz, qualifier, parameters)
}
