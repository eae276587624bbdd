package unnamed

import com.brasaza.gaia.repair_subsidy.viewmodel.RepairSubsidyVM
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit

object RepairSubsidyModule {
    val module = module {
        // Registers the Class object under a qualifier, and the next line looks it up to pass to
        // Retrofit.create.
        single(named("NAME_REPAIR_SERVICE")) { RepairSubsidyApi::class.java }
        single { get<Retrofit>().create<RepairSubsidyApi>(get(named("NAME_REPAIR_SERVICE"))) }
        // The view model receives the RepairSubsidyApi singleton by type.
        viewModel { RepairSubsidyVM(get()) }
    }
}
