/*
 * Declares the suspend HTTP endpoints for maintenance clues, which Retrofit turns into a working
 * client when MaintainModuleConfig passes this interface to create. Callers list clues (pending,
 * or by tab), paged by pageNum. They load one clue's detail and next-maintenance prediction, act
 * on it by accepting, ignoring or delaying it, edit its prediction or mileage, and read or add
 * remarks. Each reply comes wrapped in GaiaResponse, and every call on a single clue names it
 * through the clueId path segment.
 */
package unnamed

import com.brasaza.gaia.core.model.PageList
import com.brasaza.gaia.core.net.GaiaResponse
import com.brasaza.gaia.maintain.model.MaintainDetail
import com.brasaza.gaia.maintain.model.MaintainListResult
import com.brasaza.gaia.maintain.model.MaintainRemarkModel
import com.brasaza.gaia.maintain.model.NextMaintainData
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Paths begin with a slash, so Retrofit resolves them against the host of the base URL and drops
 * any path the base URL carries. Query arguments left null are not sent: a caller passing only
 * pageNum = 2 sends pageSize=20&pageNum=2 and no nameOrPhone. Remark paging takes preTime rather
 * than a page number. Request bodies are plain maps, serialized by whichever converter the
 * Retrofit instance has.
 */
interface MaintainApi {
    /**
     * 获取待处理的保养列表
     */
    @GET("/api/app/maintenance/clue/pending/list")
    suspend fun getMaintainPendingList(
        @Query("nameOrPhone") key: String? = null,
        @Query("pageSize") pageSize: Int? = 20,
        @Query("pageNum") pageNum: Int? = null
    ): GaiaResponse<MaintainListResult>

    /**
     * 获取保养列表
     */
    @GET("/api/app/maintenance/clue/list")
    suspend fun getMaintainList(
        @Query("tabType") tabType: String? = null,
        @Query("nameOrPhone") key: String? = null,
        @Query("pageSize") pageSize: Int? = 20,
        @Query("pageNum") pageNum: Int? = null
    ): GaiaResponse<MaintainListResult>


    /**
     *保养受理
     */
    @POST("/api/app/maintenance/clue/{clueId}/accept")
    suspend fun acceptMaintain(
        @Path("clueId") clueId: String,
        @Body body: java.util.HashMap<String, Any>
    ): GaiaResponse<Any>


    /**
     *保养忽略
     */
    @POST("/api/app/maintenance/clue/{clueId}/ignore")
    suspend fun ignoreMaintain(
        @Path("clueId") clueId: String,
        @Body body: Map<String, String?>
    ): GaiaResponse<MaintainDetail>

    /**
     *保养详情
     */
    @GET("/api/app/maintenance/clue/{clueId}")
    suspend fun getMaintainDetail(@Path("clueId") clueId: String): GaiaResponse<MaintainDetail>


    /**
     *获取下次保养预测
     */
    @GET("/api/app/maintenance/clue/{clueId}/next-maintenance")
    suspend fun getNextMaintain(
        @Path("clueId") clueId: String
    ): GaiaResponse<NextMaintainData>


    /**
     *保养延迟
     */
    @POST("/api/app/maintenance/clue/{clueId}/delay")
    suspend fun delayMaintain(
        @Path("clueId") clueId: String,
        @Body body: Map<String, String?>
    ): GaiaResponse<MaintainDetail>

    /**
     *修改保养预测
     */
    @PUT("/api/app/maintenance/clue/{clueId}/next-maintenance")
    suspend fun updateNextMaintain(
        @Path("clueId") clueId: String,
        @Body body: Map<String, String?>
    ): GaiaResponse<Any>


    /**
     *修改里程数
     */
    @PATCH("/api/app/maintenance/clue/{clueId}/mileage")
    suspend fun updateMileage(
        @Path("clueId") clueId: String,
        @Body body: Map<String, String?>
    ): GaiaResponse<Any>

    /**
     * 获取备注列表
     */
    @GET("/api/app/maintenance/clue/{clueId}/remark")
    suspend fun getMaintainRemarkList(
        @Path("clueId") clueId: String? = null,
        @Query("pageSize") pageSize: Int? = 20,
        @Query("preTime") preTime: String? = null
    ): GaiaResponse<PageList<MaintainRemarkModel>>


    /**
     * 新增备注
     */
    @POST("/api/app/maintenance/clue/{clueId}/remark")
    suspend fun addRemark(
        @Path("clueId") clueId: String,
        @Body body: Map<String, String?>
    ): GaiaResponse<Any>
}
