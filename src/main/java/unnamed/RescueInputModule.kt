/*
 * A Koin module. It registers the RescueInputApi class under a named qualifier, creates the
 * service from the shared Retrofit with that class, and provides RescueInputVM through Koin's
 * viewModel factory.
 */
package unnamed

import com.brasaza.gaia.rescue_input.viewmodel.RescueInputVM
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit

val RescueInputModule = module {

    single(named("NAME_RESCUE_INPUT_SERVICE")) { return@single RescueInputApi::class.java }
    single { get<Retrofit>().create<RescueInputApi>(get(named("NAME_RESCUE_INPUT_SERVICE"))) }

    viewModel { RescueInputVM(get()) }

}
