/*
 * Declares a Koin module that builds the appointment Retrofit service and the view models. The
 * service interface class is stored as a named single, and a second single hands that class to the
 * graph's Retrofit to create the service. A Retrofit definition must be registered in some loaded
 * module, or resolving AppointmentApi fails.
 */
package unnamed

import com.brasaza.gaia.appointment.vehicelpicker.VehiclePickerVM
import com.brasaza.gaia.appointment.viewmodel.AddAppointVM
import com.brasaza.gaia.appointment.viewmodel.AppealVM
import com.brasaza.gaia.appointment.viewmodel.AppointDetailVM
import com.brasaza.gaia.appointment.viewmodel.AppointOperateVM
import com.brasaza.gaia.appointment.viewmodel.AppointmentListVM
import com.brasaza.gaia.appointment.viewmodel.AppointmentTimeVM
import com.brasaza.gaia.appointment.viewmodel.ConfirmArriveVM
import com.brasaza.gaia.appointment.viewmodel.InputArriveInfoVM
import com.brasaza.gaia.appointment.viewmodel.ScheduleVM
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit

object AppointmentModule {
  val module: Module =
      module {
        // The service interface class is registered by name and handed to Retrofit below
        single(named("AppointmentService")) { AppointmentApi::class.java }
        single<AppointmentApi> {
          // The qualifier has to match the one used at registration. An unqualified get of Class
          // would look for a different binding.
          get<Retrofit>().create(get<Class<AppointmentApi>>(named("AppointmentService")))
        }
        // Koin's viewModel definitions give one instance per ViewModelStore owner, not an app-wide
        // singleton, and each resolves its constructor argument by type.
        viewModel { ScheduleVM(get()) }
        viewModel { AddAppointVM(get()) }
        viewModel { VehiclePickerVM(get()) }
        viewModel { AppointmentListVM(get()) }
        viewModel { AppointDetailVM(get()) }
        viewModel { AppointOperateVM(get()) }
        viewModel { AppointmentTimeVM(get()) }
        viewModel { InputArriveInfoVM(get()) }
        viewModel { AppealVM(get()) }
        viewModel { ConfirmArriveVM(get()) }
      }
}
