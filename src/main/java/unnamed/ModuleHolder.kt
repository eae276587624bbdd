/*
 * Koin definitions for arrival notices. The API interface class is registered under a qualifier,
 * the API is created from Retrofit using that class, and the API is injected into both view
 * models.
 */
package unnamed

import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.koin.androidx.viewmodel.dsl.viewModel

import com.brasaza.gaia.arrivenotice.viewmodel.ArriveNoticeDetailVM
import com.brasaza.gaia.arrivenotice.viewmodel.ArriveNoticeListVM
import retrofit2.Retrofit

/**
 * 采用单例模式
 */
object ModuleHolder {
    val module: Module = module {
        single(named("ArriveNoticeKoinConfig")) {
            ArriveNoticeApi::class.java
        }
        single {
            // Resolving this requires a Retrofit definition registered in Koin; this module
            // declares none.
            get<Retrofit>().create(get<Class<ArriveNoticeApi>>(named("ArriveNoticeKoinConfig")))
        }
        viewModel {
            ArriveNoticeDetailVM(get())
        }
        viewModel {
            ArriveNoticeListVM(get())
        }
    }
}
