/*
 * Koin module for the discount subsidy feature. It registers the API class under a named
 * qualifier, turns it into a Retrofit service, and builds a new view model on each request.
 */
package unnamed

import com.brasaza.gaia.discount_subsidy.viewmodel.DiscountSubsidyVM
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit

object DiscountSubsidyModule {
    private const val NAME_DISCOUNT_SERVICE = "NAME_DISCOUNT_SERVICE"
    val module: Module = module {

        single<Class<*>>(named(NAME_DISCOUNT_SERVICE)) { DiscountSubsidyApi::class.java }
        // Needs a Retrofit single from elsewhere. The cast is unchecked and depends on the class
        // stored under the same name.
        single<DiscountSubsidyApi> { get<Retrofit>().create(get<Class<*>>(named(NAME_DISCOUNT_SERVICE)) as Class<DiscountSubsidyApi>) }
        factory<DiscountSubsidyVM> { DiscountSubsidyVM(get()) }

    }

}
