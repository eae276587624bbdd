package unnamed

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
    fun defineBindings(module: KoinModule) {
        // MaintainService
        val serviceClassDefinition = BeanDefinition<Class<MaintainApi>>(
            QualifierFactory.named("NAME_MAINTAIN_SERVICE"), null, Class::class
        )
        // The Class object of the service is bound under the name NAME_MAINTAIN_SERVICE, so the
        // next definition can look it up by that name.
        serviceClassDefinition.definition = { MaintainApi::class.java }
        serviceClassDefinition.kind = Kind.Single
        module.declareDefinition(serviceClassDefinition, Options(false, false))

        val serviceDefinition = BeanDefinition<MaintainApi>(null, null, MaintainApi::class)
        // This is created once from the Retrofit instance in the container, so Retrofit must be
        // declared there too.
        serviceDefinition.definition = {
            get<Retrofit>(Retrofit::class, null, null)
                .create(get<Class<MaintainApi>>(Class::class, QualifierFactory.named("NAME_MAINTAIN_SERVICE"), null))
        }
        serviceDefinition.kind = Kind.Single
        module.declareDefinition(serviceDefinition, Options(false, false))


        // ViewModel
        val listDefinition = BeanDefinition<MaintainListVM>(null, null, MaintainListVM::class)
        listDefinition.definition = {
            MaintainListVM(get(MaintainApi::class, null, null))
        }
        listDefinition.kind = Kind.Factory
        module.declareDefinition(listDefinition, Options(override = false))
        // Each request gets a new view model instance. All of them share the one MaintainApi
        // singleton.
        listDefinition.setIsViewModel()

        val detailDefinition = BeanDefinition<MaintainDetailVM>(null, null, MaintainDetailVM::class)
        detailDefinition.definition = {
            MaintainDetailVM(get(MaintainApi::class, null, null))
        }
        detailDefinition.kind = Kind.Factory
        module.declareDefinition(detailDefinition, Options(override = false))
        detailDefinition.setIsViewModel()

        val operateDefinition = BeanDefinition<MaintainOperateVM>(null, null, MaintainOperateVM::class)
        operateDefinition.definition = {
            MaintainOperateVM(get(MaintainApi::class, null, null))
        }
        operateDefinition.kind = Kind.Factory
        module.declareDefinition(operateDefinition, Options(override = false))
        operateDefinition.setIsViewModel()
    }
}
