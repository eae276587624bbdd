/*
 * Declares the Retrofit endpoints for discount subsidies: a filtered, paged list, one item's
 * detail by id, and a POST that sends check-in data for an id. Each call is a suspend function
 * whose result comes wrapped in GaiaResponse.
 */
package unnamed

import com.brasaza.gaia.core.net.GaiaResponse
import com.brasaza.gaia.discount_subsidy.model.DiscountSubsidyListModel
import com.brasaza.gaia.discount_subsidy.model.DiscountSubsidyModel
import com.brasaza.gaia.discount_subsidy.model.DiscountSubsidyUpdateCheckModel
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface DiscountSubsidyApi {

    /**
     * Retrofit leaves out query parameters whose value is null, so callers pass only the filters
     * they need. pageSize is a string that defaults to 20.
     */
    @GET("/api/app/subsidy/discount/list")
    suspend fun getDiscountSubsidyList(
        @Query("status") status: String? = null,
        @Query("preTime") preTime: String? = null,
        @Query("search") search: String? = null,
        @Query("pageSize") pageSize: String? = "20"
    ): GaiaResponse<DiscountSubsidyListModel>

    @GET("/api/app/subsidy/discount/detail/{id}")
    suspend fun getDiscountDetail(
        @Path("id") id: String,
    ): GaiaResponse<DiscountSubsidyModel>

    // 更新补贴打卡信息
    @POST("/api/app/subsidy/discount/info/{id}")
    suspend fun updateDiscountInfo(
        @Path("id") id: String,
        @Body updateCheckModel: DiscountSubsidyUpdateCheckModel
    ): GaiaResponse<Any>

}
