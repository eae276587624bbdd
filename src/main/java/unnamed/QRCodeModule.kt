/*
 * Koin wiring for the QR-code feature: each API interface class is registered under a name, turned
 * into a service by the shared Retrofit instance, and injected into its view model.
 */
package unnamed

import com.brasaza.gaia.qrcode.viewmodel.CouponVM
import com.brasaza.gaia.qrcode.viewmodel.QRCodeVM
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import retrofit2.Retrofit

object QRCodeModule {
    val module = org.koin.dsl.module {
        single<Class<QRCodeApi>>(named("NAME_QR_CODE_SERVICE")) { QRCodeApi::class.java }
        single { get<Retrofit>().create(get<Class<QRCodeApi>>(named("NAME_QR_CODE_SERVICE"))) }
        viewModel {
            QRCodeVM(get())
        }
        single<Class<CouponApi>>(named("NAME_COUPON_SERVICE")) { CouponApi::class.java }
        single { get<Retrofit>().create(get<Class<CouponApi>>(named("NAME_COUPON_SERVICE"))) }
        viewModel {
            CouponVM(get())
        }
    }
}
