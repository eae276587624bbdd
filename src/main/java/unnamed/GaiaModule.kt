/*
 * Koin module that registers the AccidentFollowApi interface class under a name, builds the API
 * from the Retrofit instance in the Koin graph, and supplies that API to AccidentFollowVM.
 */
package unnamed

import com.brasaza.gaia.accident_follow.viewmodel.AccidentFollowVM
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit

object GaiaModule {

    const val NAME_ACCIDENT_FOLLOW_SERVICE = "NAME_ACCIDENT_FOLLOW_SERVICE"

    val module = module {
        single(named(NAME_ACCIDENT_FOLLOW_SERVICE)) { AccidentFollowApi::class.java }
        // Requires a Retrofit binding elsewhere in the graph and resolves the class through the
        // named single above.
        single { get<Retrofit>().create(get<Class<AccidentFollowApi>>(named(NAME_ACCIDENT_FOLLOW_SERVICE))) }
        viewModel { AccidentFollowVM(get()) }
    }
}
