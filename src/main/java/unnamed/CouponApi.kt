/*
 * Retrofit endpoints for coupon verification: fetch a coupon's detail by its number, then submit
 * the verification with a free-form key/value body.
 */
package unnamed

import com.brasaza.gaia.core.net.GaiaResponse
import com.brasaza.gaia.qrcode.model.Coupon
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.Query

interface CouponApi {
    @GET("/api/app/coupon/verificate/detail")
    suspend fun getCouponDetail(@Query("couponNo") couponNo: String): GaiaResponse<Coupon>

    @PATCH("/api/app/coupon/verificate")
    suspend fun verifyCoupon(@Body body: HashMap<String, Any>): GaiaResponse<Any>
}
