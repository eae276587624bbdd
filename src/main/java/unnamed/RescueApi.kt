package unnamed

import com.brasaza.gaia.core.model.PageList
import com.brasaza.gaia.core.net.GaiaResponse
import com.brasaza.gaia.rescue.model.ChangeWarningTypeModel
import com.brasaza.gaia.rescue.model.InsuranceCompany
import com.brasaza.gaia.rescue.model.RescueArriveConfirmInfo
import com.brasaza.gaia.rescue.model.RescueAssignee
import com.brasaza.gaia.rescue.model.RescueClue
import com.brasaza.gaia.rescue.model.RescueClueDetail
import com.brasaza.gaia.rescue.model.RescueClueItem
import com.brasaza.gaia.rescue.model.RescueClueOmit
import com.brasaza.gaia.rescue.model.RescueClueOmitDetail
import com.brasaza.gaia.rescue.model.RescueInsurancePushModel
import com.brasaza.gaia.rescue.model.RescueListRequest
import com.brasaza.gaia.rescue.model.ResueOperate
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 救援相关接口
 */
interface RescueApi {
    /**
     * 救援列表
     */
    @POST("/api/app/accident-clue/list")
    suspend fun listRescueClues(@Body request: RescueListRequest): GaiaResponse<RescueClue>

    /**
     * 救援详情
     */
    @GET("/api/app/accident-clue/{collisionId}")
    suspend fun getRescueClueDetail(@Path("collisionId") collisionId: String): GaiaResponse<RescueClueDetail>

    /**
     * GPS 校验
     */
    @GET("/api/app/accident-clue/{collisionId}/gps-arrive")
    suspend fun checkGpsArrival(
        @Path("collisionId") collisionId: String,
        @Query("arriveTime") arriveTime: String
    ): GaiaResponse<Boolean>

    /**
     * 标记未返回
     */
    @PATCH("/api/app/accident-clue/{collisionId}/not-back")
    suspend fun markNotBack(@Path("collisionId") collisionId: String, @Body body: Map<String, String>): GaiaResponse<Any>

    /**
     * 确认未到店
     */
    @PATCH("/api/app/accident-clue/{collisionId}/not-arrived")
    suspend fun markNotArrived(@Path("collisionId") collisionId: String, @Body body: Map<String, String>): GaiaResponse<Any>

    /**
     * 确认到店
     */
    @PATCH("/api/app/accident-clue/{collisionId}/arrive-store")
    suspend fun confirmArrival(@Path("collisionId") collisionId: String, @Body info: RescueArriveConfirmInfo): GaiaResponse<Unit>

    /**
     * 提交物料
     */
    @PATCH("/api/app/accident-clue/{collisionId}/material")
    suspend fun submitMaterial(@Path("collisionId") collisionId: String, @Body info: RescueArriveConfirmInfo): GaiaResponse<Unit>

    /**
     * 获取保险公司
     */
    @GET("/api/app/accident-clue/insurance-company")
    suspend fun getInsuranceCompanies(): GaiaResponse<ArrayList<InsuranceCompany>>

    /**
     * 保险推送
     */
    @PATCH("/api/app/accident-clue/{id}/insurance")
    suspend fun pushInsurance(@Path("id") id: String, @Body model: RescueInsurancePushModel): GaiaResponse<Any>

    /**
     * 救援操作记录
     */
    @GET("/api/app/collision/records/{id}")
    suspend fun getRescueRecords(@Path("id") id: String): GaiaResponse<PageList<ResueOperate>>

    /**
     * 变更预警类型
     */
    @PATCH("/api/app/accident-clue/{id}/alarm-type")
    suspend fun updateAlarmType(@Path("id") id: String, @Body model: ChangeWarningTypeModel): GaiaResponse<Any>

    /**
     * 更新跟进信息
     */
    @PATCH("/api/app/accident-clue/{collisionId}/follow")
    suspend fun updateFollow(@Path("collisionId") collisionId: String, @Body body: Map<String, String>): GaiaResponse<Any>

    /**
     * 查询漏单列表
     */
    @GET("/api/app/collision/omissions")
    suspend fun getRescueOmitList(
        @Query("status") status: String? = null,
        @Query("preTime") preTime: String? = null,
        @Query("pageSize") pageSize: Int? = 20,
        @Query("condition") condition: String? = null
    ): GaiaResponse<RescueClueOmit>

    /**
     * 漏单详情
     */
    @GET("/api/app/collision/omissions/{id}")
    suspend fun getRescueOmitDetail(@Path("id") id: String): GaiaResponse<RescueClueOmitDetail>

    /**
     * 编辑漏单
     */
    @PUT("/api/app/collision/omissions/{id}")
    suspend fun updateOmission(@Path("id") id: String, @Body body: HashMap<String, Any>): GaiaResponse<Any>

    /**
     * 新增漏单
     */
    @POST("/api/app/collision/omissions")
    suspend fun createOmission(@Body body: HashMap<String, Any>): GaiaResponse<Any>

    /**
     * 获取驳回数量
     */
    @GET("/api/app/accident-clue/reject-count")
    suspend fun getRejectCount(): GaiaResponse<Int>

    /**
     * 驳回列表
     */
    @GET("/api/app/accident-clue/audit-reject/list")
    suspend fun getRejectRescueList(@Query("preTime") preTime: String? = null): GaiaResponse<PageList<RescueClueItem>>

    /**
     * 获取指派人列表
     */
    @GET("/api/app/accident-clue/assignees")
    suspend fun getAssignees(): GaiaResponse<List<RescueAssignee>>

    /**
     * 指派
     */
    @POST("/api/app/accident-clue/{id}/assignee")
    suspend fun assignRescue(@Path("id") id: String, @Body assignee: RescueAssignee): GaiaResponse<Any>
    
    /**
     * 获取审核信息
     */
    @GET("/api/app/accident-clue/{collisionId}/audit")
    suspend fun getAuditInfo(@Path("collisionId") collisionId: String): GaiaResponse<RescueArriveConfirmInfo>

    /**
     * 支付确认
     */
    @POST("/api/app/accident-clue/{id}/pay-confirm")
    suspend fun confirmPayment(@Path("id") id: String): GaiaResponse<Unit>
}
