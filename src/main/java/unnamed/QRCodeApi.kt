/*
 * Retrofit endpoints used after a QR code is scanned. They cover subsidy lookup and check by check
 * code, direct requests to a scanned URL for subsidy or coupon data, and scan-to-login, which
 * reads a login URL's info and then submits the login operation. Every call is a suspend function
 * returning GaiaResponse.
 */
package unnamed

import com.brasaza.gaia.core.net.GaiaResponse
import com.brasaza.gaia.qrcode.model.Coupon
import com.brasaza.gaia.qrcode.model.QRCodeScanInfo
import com.brasaza.gaia.qrcode.model.QRCodeScanLoginInfo
import com.brasaza.gaia.qrcode.model.QRCodeScanLoginURLResult
import com.brasaza.gaia.qrcode.model.SubsidyCheckResult
import com.brasaza.gaia.qrcode.model.SubsidyInfo
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Query
import retrofit2.http.Url

interface QRCodeApi {

    /**
     * 按校验码查询补贴信息
     * @param checkCode 补贴校验码
     */
    @GET("/api/app/subsidy/check")
    suspend fun getSubsidyInfo(@Query("checkCode") checkCode: String): GaiaResponse<SubsidyInfo>

    /**
     * Same path as getSubsidyInfo but sent as PUT, with the scanned info as the request body.
     */
    @PUT("/api/app/subsidy/check")
    suspend fun checkSubsidy(@Body info: QRCodeScanInfo): GaiaResponse<SubsidyCheckResult>

    @GET
    suspend fun getSubsidyInfoByUrl(@Url url: String): GaiaResponse<SubsidyInfo>

    @GET
    suspend fun getCouponByUrl(@Url url: String): GaiaResponse<Coupon>
    /**
     * 扫码登录接口，请求登录二维码 url 的信息
     * @param url 登录二维码 url
     */
    @GET
    suspend fun getLoginUrlInfo(@Url url: String): GaiaResponse<QRCodeScanLoginURLResult>

    /**
     * 扫码登录接口，提交扫码登录操作
     */
    @PUT("/api/app/user/login/qrcode/operate")
    suspend fun operateLoginQrCode(@Body info: QRCodeScanLoginInfo): GaiaResponse<Any>
}
