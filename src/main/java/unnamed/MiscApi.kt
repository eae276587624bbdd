package unnamed

import com.brasaza.gaia.core.model.AliOssAuthority
import com.brasaza.gaia.core.net.GaiaResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * 杂项API接口
 */
interface MiscApi {
    /**
     * OSS授权
     */
    @GET("/api/app/oss/sts")
    suspend fun getOssSts(@Query("authType") authType: String): GaiaResponse<AliOssAuthority>

    /**
     * 检查事故消息
     */
    @POST("/api/app/accident-clue/message/analysis/check")
    suspend fun checkAccidentMessage(@Body body: HashMap<String, String>): GaiaResponse<String?>

}
