/*
 * Koin module that resolves the travel-subsidy Retrofit service through a named Class definition
 * and supplies StepSubsidyVM.
 */
package unnamed

import com.brasaza.gaia.step_subsidy.viewmodel.StepSubsidyVM
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit

object StepSubsidyModule {
    val module: Module = module {
        single(named("NAME_STEP_STEPSUBSIDY_SERVICE")) { TravelSubsidyApi::class.java }
        // The qualifier must match the one registered above, and creation needs a resolvable
        // Retrofit instance.
        single { get<Retrofit>().create(get<Class<TravelSubsidyApi>>(named("NAME_STEP_STEPSUBSIDY_SERVICE"))) }
        viewModel { StepSubsidyVM(get()) }
    }
}
