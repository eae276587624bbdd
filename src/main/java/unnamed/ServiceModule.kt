/*
 * Registers MiscApi's class under a Koin name, then builds the MiscApi singleton from the injected
 * Retrofit.
 */
package unnamed

import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit

object ServiceModule {

    val module = module {
        single(named("NAME_CORE_SERVICE")) {
            MiscApi::class.java
        }
        single<MiscApi> {
            get<Retrofit>().create(get<Class<MiscApi>>(named("NAME_CORE_SERVICE")))
        }
    }
}
