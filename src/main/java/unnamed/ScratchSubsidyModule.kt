/*
 * A Koin module. It registers the ScratchSubsidyApi class under a named qualifier, creates the
 * service from the shared Retrofit with that class, and provides ScratchSubsidyVM.
 */
package unnamed

import com.brasaza.gaia.scratch_subsidy.viewmodel.ScratchSubsidyVM
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit

val ScratchSubsidyModule = module {

    single(named("NAME_SCRATCH_SERVICE")) { return@single ScratchSubsidyApi::class.java }
    single { get<Retrofit>().create<ScratchSubsidyApi>(get(named("NAME_SCRATCH_SERVICE"))) }

    viewModel { ScratchSubsidyVM(get()) }

}
