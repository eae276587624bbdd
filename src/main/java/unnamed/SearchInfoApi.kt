package unnamed

import com.brasaza.gaia.core.model.PageList
import com.brasaza.gaia.core.net.GaiaResponse
import com.brasaza.gaia.rescue.model.RescueClue
import com.brasaza.gaia.rescue.model.RescueListRequest
import com.brasaza.gaia.search_info.model.SearchBookingOrderList
import com.brasaza.gaia.search_info.model.SearchCouponList
import com.brasaza.gaia.search_info.model.SearchPersonContactPhonePutModel
import com.brasaza.gaia.search_info.model.SearchPersonDetailModel
import com.brasaza.gaia.search_info.model.SearchPersonListModel
import com.brasaza.gaia.search_info.model.SearchPersonVehicleModel
import com.brasaza.gaia.search_info.model.SearchRemarkModel
import com.brasaza.gaia.search_info.model.SearchVehicleDetailModel
import com.brasaza.gaia.search_info.model.SearchVehicleInfoEditModel
import com.brasaza.gaia.search_info.model.SearchVehicleKlcServiceList
import com.brasaza.gaia.search_info.model.SearchVehicleListModel
import com.brasaza.gaia.search_info.model.SearchVehicleMaintainPutModel
import com.brasaza.gaia.search_info.model.SearchVehiclePersonAndMaintain

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 查询
 */
interface SearchInfoApi {

    /**
     * 搜索用户信息列表
     */
    @GET("/api/app/customer/search")
    suspend fun searchCustomers(@Query("keyword") keyword: String): GaiaResponse<List<SearchPersonListModel>>

    /**
     * 用户详情
     *
     * 接口描述：获取客户基本信息
     * 请求方式：GET
     * 请求地址：/api/app/customer/{id}
     */
    @GET("/api/app/customer/{id}")
    suspend fun getCustomerDetail(@Path("id") id: String): GaiaResponse<SearchPersonDetailModel>

    /**
     * 查询客户详情
     *
     * 接口描述：根据手机号查询客户信息
     * 请求方式：GET
     * 请求地址：/api/app/customer/phone-{phone}
     */
    @GET("/api/app/customer/phone-{phone}")
    suspend fun getCustomerByPhone(@Path("phone") phone: String): GaiaResponse<SearchPersonDetailModel>

    /**
     * 修改客户姓名
     *
     * 接口描述：修改客户姓名
     * 请求方式：PUT
     * 请求地址：/api/app/customer/name
     */
    @PUT("/api/app/customer/name")
    suspend fun updateCustomerName(@Body name: HashMap<String, String>): GaiaResponse<Any>

    /**
     * 客户车辆列表
     *
     * 接口描述：根据客户查询用户车辆列表
     * 请求方式：GET
     * 请求地址：/api/app/vehicle/list-by-customer
     */
    @GET("/api/app/vehicle/list-by-customer")
    suspend fun getVehiclesByCustomer(@Query("customerOrgId") customerOrgId: String): GaiaResponse<List<SearchPersonVehicleModel>>

    /**
     * 客户操作记录
     *
     * 接口描述：根据客户ID获取跟进记录
     * 请求方式：GET
     * 请求地址：/api/app/customer/{cusVclOrgId}/oplog
     */
    @GET("/api/app/customer/{cusVclOrgId}/oplog")
    suspend fun getPersonRemarkList(
        @Path("cusVclOrgId") cusVclOrgId: String? = null,
        @Query("pageSize") pageSize: Int = 5000,
    ): GaiaResponse<PageList<SearchRemarkModel>>

    /**
     * 搜索车辆信息列表
     *
     * 接口描述：车辆搜索
     * 请求方式：GET
     * 请求地址：/api/app/vehicle/search
     */
    @GET("/api/app/vehicle/search")
    suspend fun searchVehicles(@Query("keyword") keyword: String): GaiaResponse<List<SearchVehicleListModel>>

    /**
     * 车辆详情
     *
     * 接口描述：根据车辆ID查询车辆信息
     * 请求方式：GET
     * 请求地址：/api/app/vehicle/{vehicleId}
     */
    @GET("/api/app/vehicle/{vehicleId}")
    suspend fun getVehicleDetail(
        @Path("vehicleId") vehicleId: String,
        @Query("cusVclOrgId") cusVclOrgId: String,
    ): GaiaResponse<SearchVehicleDetailModel>

    /**
     * 修改车辆公里数
     * 请求：/api/app/vehicle/{vehicleId}/mileage
     */
    @PUT("/api/app/vehicle/{vehicleId}/mileage")
    suspend fun updateMileage(
        @Path("vehicleId") vehicleId: String,
        @Body all: Map<String, String>,
    ): GaiaResponse<Any>

    /**
     * 搜索车辆信息
     *
     * 接口描述：根据车辆VIN码查询车辆信息
     * 请求方式：GET
     * 请求地址：/api/app/vehicle/vin-{vin}
     */
    @GET("/api/app/vehicle/vin-{vin}")
    suspend fun getVehicleByVin(@Path("vin") vin: String): GaiaResponse<SearchVehicleDetailModel>

    /**
     * 修改车辆的联系方式
     *
     * 接口描述：修改车辆的联系方式
     * 请求方式：PUT
     *
     * 请求地址：/api/app/customer/contacts
     */
    @PUT("/api/app/customer/contacts")
    suspend fun updateContacts(@Body mo: SearchPersonContactPhonePutModel): GaiaResponse<Any>

    /**
     * 修改车辆维保信息
     * 网址：/api/app/vehicle/{vin}/maintenance-info
     */
    @PUT("/api/app/vehicle/{vin}/maintenance-info")
    suspend fun updateVehicleMaintenance(
        @Path("vin") vin: String,
        @Body mo: SearchVehicleMaintainPutModel,
    ): GaiaResponse<Any>

    /**
     * 修改车辆信息
     * 网址：/api/app/vehicle
     */
    @PUT("/api/app/vehicle")
    suspend fun updateVehicleInfo(
        @Body mo: SearchVehicleInfoEditModel,
    ): GaiaResponse<Any>

    /**
     * 解绑车辆
     */
    @DELETE("/api/app/vehicle/unbind/{cusVclOrgId}")
    suspend fun unbindVehicle(
        @Path("cusVclOrgId") cusVclOrgId: String,
    ): GaiaResponse<Any>

    /**
     * 车辆操作记录
     *
     * 接口描述：根据车辆ID获取跟进记录
     * 请求方式：GET
     * 请求地址：/api/app/vehicle/{cusVclOrgId}/oplog
     */
    @GET("/api/app/vehicle/{cusVclOrgId}/oplog")
    suspend fun getVehicleRemarkList(
        @Path("cusVclOrgId") cusVclOrgId: String? = null,
        @Query("pageSize") pageSize: Int = 5000,
    ): GaiaResponse<PageList<SearchRemarkModel>>


    /**
     * 事故线索列表
     *
     * 请求方式：POST
     * 请求地址：/api/app/accident-clue/list
     */
    @POST("/api/app/accident-clue/list")
    suspend fun listAccidentClues(
        @Body mo: RescueListRequest
    ): GaiaResponse<RescueClue>

    /**
     * 获取车辆的车主及维保信息
     *
     * 接口描述：根据车辆ID查询车主及维保信息
     * 请求方式：GET
     * 请求地址：/api/app/vehicle/{vehicleId}/customer-and-maintenance
     */
    @GET("/api/app/vehicle/{vehicleId}/customer-and-maintenance")
    suspend fun getVehicleCustomerAndMaintenance(@Path("vehicleId") vehicleId: String): GaiaResponse<SearchVehiclePersonAndMaintain>

    /**
     * 车辆服务记录列表
     *
     * 接口描述：根据车辆ID查询车辆的服务记录列表
     * 请求方式：GET
     * 请求地址：/api/app/vehicle/{vehicleId}/services
     */
    @GET("/api/app/vehicle/{vehicleId}/services")
    suspend fun getVehicleServices(@Path("vehicleId") vehicleId: String): GaiaResponse<SearchVehicleKlcServiceList>

    /**
     * 车辆订单列表 getBookingOrderList
     * 请求地址为：/api/app/booking-order/list
     */
    @GET("/api/app/booking-order/list")
    suspend fun getBookingOrderList(
        @Query("nameOrPhone") nameOrPhone: String? = null,
        @Query("vin") vin: String? = null,
        @Query("project") project: Int? = null,
        @Query("pageSize") pageSize: Int = 5000,
    ): GaiaResponse<SearchBookingOrderList>

    /**
     * 车辆代金券列表
     *
     * 请求地址为：/api/app/coupon/list
     */
    @GET("/api/app/coupon/list")
    suspend fun getCouponList(
        @Query("customerOrganizationId") customerOrganizationId: String? = null,
        @Query("vin") vin: String? = null,
        @Query("pageSize") pageSize: Int = 5000,
    ): GaiaResponse<SearchCouponList>
}
