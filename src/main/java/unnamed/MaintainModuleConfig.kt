package unnamed

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named

import com.brasaza.gaia.maintain.viewmodel.MaintainDetailVM
import com.brasaza.gaia.maintain.viewmodel.MaintainListVM
import com.brasaza.gaia.maintain.viewmodel.MaintainOperateVM
import retrofit2.Retrofit

/**
 * Koin 模块配置辅助类
 * 用于配置保养模块的依赖注入
 */
object MaintainModuleConfig {
    /**
     * Binds the API as singletons and the three view models as factories.
     */
    fun defineBindings(module: Module) {
        // MaintainService
        // The Class object of the service is bound under the name NAME_MAINTAIN_SERVICE, so the
        // next definition can look it up by that name.
        module.single(named("NAME_MAINTAIN_SERVICE")) { MaintainApi::class.java }

        // This is created once from the Retrofit instance in the container, so Retrofit must be
        // declared there too.
        module.single<MaintainApi> {
            get<Retrofit>().create(get<Class<MaintainApi>>(named("NAME_MAINTAIN_SERVICE")))
        }


        // ViewModel
        // Each request gets a new view model instance. All of them share the one MaintainApi
        // singleton.
        module.viewModel { MaintainListVM(get()) }

        module.viewModel { MaintainDetailVM(get()) }

        module.viewModel { MaintainOperateVM(get()) }
    }
}
