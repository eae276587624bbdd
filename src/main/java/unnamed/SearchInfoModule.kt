/*
 * Koin wiring for the search feature. The API interface class is registered under a name, Retrofit
 * builds the service from it, and SearchInfoVM receives that service.
 */
package unnamed

import com.brasaza.gaia.search_info.viewmodel.SearchInfoVM

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

import retrofit2.Retrofit

object SearchInfoModule {
    val module = module {
        val serviceName = named("NAME_SEARCH_INFO_SERVICE")
        single<Class<*>>(serviceName){SearchInfoApi::class.java}
        single<SearchInfoApi> { get<Retrofit>().create(get(serviceName)) }
        viewModel { SearchInfoVM(get()) }
    }
}
