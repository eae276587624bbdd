package unnamed

import com.brasaza.gaia.core.net.GaiaResponse
import com.brasaza.gaia.fix_subsidy.model.FixSubsidyListModel
import com.brasaza.gaia.fix_subsidy.model.FixSubsidyModel
import com.brasaza.gaia.fix_subsidy.model.FixSubsidyUpdateCheckModel
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 维修补贴任务API
 */
interface FixSubsidyApi {

    /**
     * 获取维修补贴任务列表
     * @param status 任务状态
     * @param preTime 时间参数
     * @param search 搜索关键字
     * @param pageSize 每页数量
     */
    @GET("/api/app/subsidy/fix/list")
    suspend fun getFixSubsidyList(
        @Query("status") status: String? = null,
        @Query("preTime") preTime: String? = null,
        @Query("search") search: String? = null,
        @Query("pageSize") pageSize: String? = "20"
    ): GaiaResponse<FixSubsidyListModel>

    /**
     * 获取维修补贴任务详情
     * @param id 维修补贴任务ID
     */
    @GET("/api/app/subsidy/fix/detail/{id}")
    suspend fun getFixDetail(
        @Path("id") id: String
    ): GaiaResponse<FixSubsidyModel>

    /**
     * 提交维修补贴任务检查结果
     * @param id 维修补贴任务ID
     * @param model 维修补贴任务检查结果
     */
    @POST("/api/app/subsidy/fix/info/{id}")
    suspend fun updateFixCheckInfo(
        @Path("id") id: String,
        @Body model: FixSubsidyUpdateCheckModel
    ): GaiaResponse<Any>
}
