/*
 * In this Koin module, a qualified single holds the WindowSubsidyApi class object. A second single
 * lets Retrofit build the api from it, and WindowSubsidyVM gets that shared api.
 */
package unnamed

import com.brasaza.gaia.window_subsidy.viewmodel.WindowSubsidyVM
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.qualifier
import org.koin.dsl.module
import retrofit2.Retrofit

object WindowSubsidyModule {
    val module = module {
        single(qualifier("NAME_WINDOW_SUBSIDY_SERVICE")) {
            WindowSubsidyApi::class.java
        }
        // The Retrofit instance is resolved from another module, so it has to be registered
        // alongside this one.
        single {
            val retrofit = get<Retrofit>()
            retrofit.create<WindowSubsidyApi>(get(qualifier("NAME_WINDOW_SUBSIDY_SERVICE")))
        }

        viewModel {
            WindowSubsidyVM(get<WindowSubsidyApi>())
        }
    }
}
