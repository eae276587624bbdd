/*
 * Koin module for the rescue feature. It registers the RescueApi class under a name and builds the
 * Retrofit service from that class. It also supplies eight view models, each built with one
 * dependency resolved by get().
 */
package unnamed

import com.brasaza.gaia.rescue.viewmodel.AddRescueOmitVM
import com.brasaza.gaia.rescue.viewmodel.RescueClueDetailVM
import com.brasaza.gaia.rescue.viewmodel.RescueClueListVM
import com.brasaza.gaia.rescue.viewmodel.RescueConfirmArriveVM
import com.brasaza.gaia.rescue.viewmodel.RescueInsurancePushVM
import com.brasaza.gaia.rescue.viewmodel.RescueOmitDetailVM
import com.brasaza.gaia.rescue.viewmodel.RescueOmitListVM
import com.brasaza.gaia.rescue.viewmodel.RescueOperateVM
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit

object RescueModule {

    val module: Module = module {
        // Registering the Class object under a qualifier lets the next definition look it up by
        // name, so both name strings must match exactly.
        single(named("NAME_RESCUE_SERVICE")) { RescueApi::class.java }
        // As a single, one Retrofit proxy is created on first request and then shared; resolution
        // fails if no Retrofit definition is available.
        single { get<Retrofit>().create(get<Class<RescueApi>>(named("NAME_RESCUE_SERVICE"))) }
        // Each view model gets its single constructor argument from get(), resolved by the
        // parameter's type.
        viewModel { RescueClueListVM(get()) }
        viewModel { RescueClueDetailVM(get()) }
        viewModel { RescueOmitListVM(get()) }
        viewModel { AddRescueOmitVM(get()) }
        viewModel { RescueOmitDetailVM(get()) }
        viewModel { RescueOperateVM(get()) }
        viewModel { RescueInsurancePushVM(get()) }
        viewModel { RescueConfirmArriveVM(get()) }
    }
}
