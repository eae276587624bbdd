/*
 * Wires FixSubsidyVM to a Retrofit-created FixSubsidyApi through Koin, binding the interface class
 * under a name first.
 */
package unnamed

import com.brasaza.gaia.fix_subsidy.viewmodel.FixSubsidyVM
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit

/**
 * 维修补贴模块的依赖注入定义
 */
object FixSubsidyKoinModule {
    val module = module {
        single(named("NAME_FIX_SERVICE")) { FixSubsidyApi::class.java }
        // Needs a Retrofit definition among the loaded Koin modules, and the qualifier must match
        // the name bound above.
        single { get<Retrofit>().create(get<Class<FixSubsidyApi>>(named("NAME_FIX_SERVICE"))) }
        viewModel { FixSubsidyVM(service = get<FixSubsidyApi>()) }
    }
}
