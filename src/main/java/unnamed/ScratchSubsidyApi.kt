/*
 * A Retrofit service for scratch subsidies. It fetches a paged, filterable list, fetches one
 * subsidy's detail by id, and posts a ScratchSubsidyUpdateCheckModel to update that id. All calls
 * are suspend functions wrapped in GaiaResponse.
 */
package unnamed

import com.brasaza.gaia.core.net.GaiaResponse
import com.brasaza.gaia.scratch_subsidy.model.ScratchSubsidyListModel
import com.brasaza.gaia.scratch_subsidy.model.ScratchSubsidyModel
import com.brasaza.gaia.scratch_subsidy.model.ScratchSubsidyUpdateCheckModel
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * In the list call, a null status, preTime or search is left out of the query. The preTime
 * timestamp moves through pages, and pageSize defaults to "20".
 */
interface ScratchSubsidyApi {

    /**
     * 补贴列表
     * @param status 状态
     * @param preTime 时间戳 用于分页
     * @param search 搜索
     */
    @GET("/api/app/subsidy/scratch/list")
    suspend fun getScratchSubsidyList(
        @Query("status") status: String? = null,
        @Query("preTime") preTime: String? = null,
        @Query("search") search: String? = null,
        @Query("pageSize") pageSize: String = "20"
    ): GaiaResponse<ScratchSubsidyListModel>

    /**
     * 补贴详情
     */
    @GET("/api/app/subsidy/scratch/detail/{id}")
    suspend fun getScratchSubsidyDetail(
        @Path("id") id: String
    ): GaiaResponse<ScratchSubsidyModel>

    /**
     * 修改补贴信息
     */
    @POST("/api/app/subsidy/scratch/info/{id}")
    suspend fun updateScratchSubsidyInfo(
        @Path("id") id: String,
        @Body body: ScratchSubsidyUpdateCheckModel
    ): GaiaResponse<Any>

}
