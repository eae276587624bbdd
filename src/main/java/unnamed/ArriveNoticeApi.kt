package unnamed

import com.brasaza.gaia.arrivenotice.model.ArriveNoticeDetail
import com.brasaza.gaia.arrivenotice.model.ArriveNoticeList
import com.brasaza.gaia.arrivenotice.model.ArriveNoticeRecords
import com.brasaza.gaia.core.model.ClueRemark
import com.brasaza.gaia.core.model.PageList
import com.brasaza.gaia.core.net.GaiaResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * 到店提醒接口
 */
interface ArriveNoticeApi {

    /**
     * 获取到店提醒列表
     */
    @GET("/api/app/arrive/reminds")
    suspend fun getArriveNoticeList(@QueryMap params: HashMap<String, Any>): GaiaResponse<PageList<ArriveNoticeList>>

    /**
     * 获取到店提醒详情数据
     */
    @GET("/api/app/arrive/reminds/{id}")
    suspend fun getArriveNoticeDetail(@Path("id") id: Int): GaiaResponse<ArriveNoticeDetail>

    /**
     * 获取线索备注列表
     */
    @GET("/api/app/arrive/reminds/{id}/remarks")
    suspend fun getArriveNoticeRemarkList(
            @Path("id") id: Int,
            @Query("preTime") preTime: String?,
            @Query("pageSize") pageSize: Int = 20
    ): GaiaResponse<PageList<ClueRemark>>

    /**
     * 添加线索备注
     */
    @POST("/api/app/arrive/reminds/remarks")
    suspend fun addArriveNoticeRemark(@Body params: HashMap<String, Any>): GaiaResponse<Any>

    /**
     * 客户到店记录
     */
    @GET("/api/saas/booking-data/history-business")
    suspend fun getArriveNoticeRecords(
            @Query("vin") vin: String,
            @Query("phone") phone: String,
            @Query("pageNum") pageNum: Int = 1,
            @Query("pageSize") pageSize: Int = 10
    ): GaiaResponse<PageList<ArriveNoticeRecords>>
}
