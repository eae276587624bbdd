/*
 * Retrofit service for repair subsidies: a paged list, one record's detail by id, and an update of
 * that record. Each is a suspend call that returns a GaiaResponse wrapper.
 */
package unnamed

import com.brasaza.gaia.core.net.GaiaResponse
import com.brasaza.gaia.repair_subsidy.model.RepairSubsidyListModel
import com.brasaza.gaia.repair_subsidy.model.RepairSubsidyModel
import com.brasaza.gaia.repair_subsidy.model.RepairSubsidyUpdateCheckModel
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface RepairSubsidyApi {

    /**
     * 获取维修无忧补贴列表接口
     */
    @GET("/api/app/subsidy/repair/list")
    suspend fun getRepairSubsidyList(
        @Query("status") status: String? = null,
        @Query("preTime") preTime: String? = null,
        @Query("search") search: String? = null,
        @Query("pageSize") pageSize: String = "20",
    ): GaiaResponse<RepairSubsidyListModel>

    /**
     * 获取补贴详情接口
     */
    @GET("/api/app/subsidy/repair/detail/{id}")
    suspend fun getRepairSubsidyDetail(
        @Path("id") id: String,
    ): GaiaResponse<RepairSubsidyModel>

    /**
     * 更新补贴详情
     */
    @POST("/api/app/subsidy/repair/info/{id}")
    suspend fun updateRepairSubsidyInfo(
        @Path("id") id: String,
        @Body model: RepairSubsidyUpdateCheckModel,
    ): GaiaResponse<Any>

}
