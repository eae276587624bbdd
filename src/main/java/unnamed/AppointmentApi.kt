/*
 * Declares the Retrofit endpoints for booking orders and booking calendar data as suspend
 * functions, so callers invoke them from coroutines and receive each payload wrapped in
 * GaiaResponse. Orders move through list and detail reads, remark paging, date and state updates,
 * arrival and maintenance write-back, and appeals, mostly keyed by an integer order id in the
 * path. Several calls take untyped HashMap bodies or query maps, so the key names are fixed by the
 * callers rather than here.
 */
package unnamed

import com.brasaza.gaia.appointment.model.AddNewAppoint
import com.brasaza.gaia.appointment.model.AppealInfo
import com.brasaza.gaia.appointment.model.AppealResult
import com.brasaza.gaia.appointment.model.AppointDetail
import com.brasaza.gaia.appointment.model.AppointList
import com.brasaza.gaia.appointment.model.AppointRemark
import com.brasaza.gaia.appointment.model.AppointTime
import com.brasaza.gaia.appointment.model.ArriveAuditInfo
import com.brasaza.gaia.appointment.model.ArriveInfo
import com.brasaza.gaia.appointment.model.ConfirmArriveResult
import com.brasaza.gaia.appointment.model.ContactInfo
import com.brasaza.gaia.appointment.model.IsAppealInfo
import com.brasaza.gaia.appointment.model.MonthSchedule
import com.brasaza.gaia.appointment.model.ScheduleDetail
import com.brasaza.gaia.appointment.model.TodayAppoint
import com.brasaza.gaia.appointment.vehicelpicker.model.VehicleBrand
import com.brasaza.gaia.core.model.PageList
import com.brasaza.gaia.core.net.GaiaResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface AppointmentApi {

    /**
     * Every map entry becomes a query parameter; Retrofit refuses a null value in a QueryMap, so
     * callers must drop null entries despite the Any? type.
     */
    @GET("/api/app/booking-order/today-list")
    suspend fun getTodayAppoints(@QueryMap params: HashMap<String, Any?>): GaiaResponse<TodayAppoint>

    /**
     * No fixed path: the caller passes the target URL, which Retrofit resolves against the base
     * URL when relative, so one method can post to different creation endpoints.
     */
    @POST
    suspend fun createAppoint(
            @Url url: String,
            @Body appoint: AddNewAppoint
    ): GaiaResponse<Any>

    @GET("/api/app/booking-order/time-quantum")
    suspend fun getTimeSlots(@Query("date") date: String): GaiaResponse<List<AppointTime>>

    @GET("/api/app/booking-order/vehicle/brands")
    suspend fun getVehicleBrands(): GaiaResponse<List<VehicleBrand>>

    /**
     * Brand, serial and type lookups form a drill-down sharing the VehicleBrand shape: an id from
     * getVehicleBrands feeds this call, and a serial id from its result feeds getVehicleTypes.
     */
    @GET("/api/app/booking-order/vehicle/{brandId}/serials")
    suspend fun getSerialsByBrand(@Path("brandId") brandId: Int): GaiaResponse<List<VehicleBrand>>

    @GET("/api/app/booking-order/vehicle/{serial}/types")
    suspend fun getVehicleTypes(@Path("serial") serialId: Int): GaiaResponse<List<VehicleBrand>>

    @GET("/api/app/booking-order/customer")
    suspend fun getContactByPhone(@Query("phone") phone: String): GaiaResponse<ContactInfo>

    /**
     * Cursor paging: Retrofit leaves a null preTime out of the query, which requests the first
     * page, while later pages pass a preTime value; pageSize defaults to 20 when the caller omits
     * it.
     */
    @GET("/api/app/booking-order/{orderId}/remark")
    suspend fun getAppointRemarkList(
            @Path("orderId") appointId: Int,
            @Query("preTime") preTime: String?,
            @Query("pageSize") pageSize: Int = 20
    ): GaiaResponse<PageList<AppointRemark>>

    @GET("/api/app/booking-order/list")
    suspend fun getAppointList(@QueryMap params: HashMap<String, Any?>): GaiaResponse<PageList<AppointList>>

    @GET("/api/app/booking-order/{id}")
    suspend fun getAppointDetail(
            @Path("id") id: Int
    ): GaiaResponse<AppointDetail>

    @POST("/api/app/booking-order/{orderId}/remark")
    suspend fun addAppointRemark(
            @Path("orderId") appointId: Int,
            @Body params: HashMap<String, String>
    ): GaiaResponse<Any>

    @PUT("/api/app/booking-order/date")
    suspend fun updateAppointDate(
            @Body params: HashMap<String, Any?>
    ): GaiaResponse<Any>

    /**
     * Shares its PUT path with confirmArrive; the two differ only in how the response body is
     * decoded.
     */
    @PUT("/api/app/booking-order/state")
    suspend fun updateAppointState(
            @Body params: HashMap<String, Any?>
    ): GaiaResponse<Any>

    @GET("/api/app/booking-data/calendar")
    suspend fun getMonthSchedules(
            @Query("currentYear") currentYear: String,
            @Query("currentMonth") currentMonth: String
    ): GaiaResponse<List<MonthSchedule>>

    @GET("/api/app/booking-data/calendar/detail")
    suspend fun getScheduleDetail(
            @Query("currentDate") date: String
    ): GaiaResponse<ScheduleDetail>

    @PUT("/api/app/booking-order/state")
    suspend fun confirmArrive(@Body body: HashMap<String, Any?>): GaiaResponse<ConfirmArriveResult>

    /**
     * 保养订单回写到店信息
     */
    @POST("/api/app/booking-order/maintenance")
    suspend fun submitArrive(@Body arriveInfo: ArriveInfo): GaiaResponse<Any>

    @POST("/api/app/booking-order/appeal")
    suspend fun submitAppeal(@Body appealInfo: AppealInfo): GaiaResponse<AppealResult>

    /**
     * Reads back the same ArriveInfo shape that submitArrive posts for an order.
     */
    @GET("/api/app/booking-order/{orderId}/maintenance")
    suspend fun getArriveInfo(@Path("orderId") orderId: Int): GaiaResponse<ArriveInfo>

    /**
     * Returns the AppealInfo shape that submitAppeal sends.
     */
    @GET("/api/app/booking-order/{orderId}/appeal")
    suspend fun getAppeal(@Path("orderId") orderId: Int): GaiaResponse<AppealInfo>

    @PUT("/api/app/booking-order/maintenance/state")
    suspend fun updateMaintenanceState(@Body body: HashMap<String, Any?>): GaiaResponse<Any>

    @GET("/api/app/booking-order/{id}/is-appeal")
    suspend fun isAppealable(@Path("id") id: Int): GaiaResponse<IsAppealInfo>

    @GET("/api/app/booking-order/{id}/arrive-audit-data")
    suspend fun getArriveAuditInfo(@Path("id") id: Int): GaiaResponse<ArriveAuditInfo>
}
