/*
 * Wires MainVM to a Retrofit-created MainApi through Koin: the interface class is registered under
 * a name, then fetched to build the single service.
 */
package unnamed

import com.brasaza.gaia.main.viewmodel.MainVM
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit

/**
 * 主页模块的依赖注入定义
 */
object MainKoinModule {
    val module = module {
        single(named("NAME_MAIN_SERVICE")) { MainApi::class.java }
        single { get<Retrofit>().create(get<Class<MainApi>>(named("NAME_MAIN_SERVICE"))) }
        viewModel { MainVM(service = get<MainApi>()) }
    }
}
