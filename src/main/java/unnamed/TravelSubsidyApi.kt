/*
 * Declares the Retrofit suspend endpoints for travel subsidies: a paged list, detail by id, an
 * apply check over a vin and entry and exit times, an amount calculation for a number of days, and
 * an info update. Each endpoint returns a GaiaResponse wrapper.
 */
package unnamed

import com.brasaza.gaia.core.net.GaiaResponse
import com.brasaza.gaia.step_subsidy.model.StepSubsidyListModel
import com.brasaza.gaia.step_subsidy.model.StepSubsidyModel
import com.brasaza.gaia.step_subsidy.model.StepSubsidyUpdateCheckModel
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface TravelSubsidyApi {

    /**
     * Retrofit leaves null query values out of the URL, so a call with no arguments sends only
     * pageSize=20.
     */
    @GET("/api/app/subsidy/travel/list")
    suspend fun getStepSubsidyList(
        @Query("status") status: String? = null,
        @Query("preTime") preTime: String? = null,
        @Query("search") search: String? = null,
        @Query("pageSize") pageSize: String? = "20",
    ): GaiaResponse<StepSubsidyListModel>


    @GET("/api/app/subsidy/travel/detail/{id}")
    suspend fun getTravelSubsidyDetail(
        @Path("id") id: String
    ): GaiaResponse<StepSubsidyModel>


    @GET("/api/app/subsidy/travel/apply/check")
    suspend fun checkTravelApply(
        @Query("vin") vin: String,
        @Query("enterTime") enterTime: String,
        @Query("outTime") outTime: String,
        @Query("id") id: String,
    ): GaiaResponse<Any>



    /**
     * Both path values are strings, so the caller formats the day count, and the response wraps a
     * Double amount.
     */
    @GET("/api/app/subsidy/travel/calc/{id}/{subsidyDays}")
    suspend fun calcTravelSubsidy(@Path("id") id: String, @Path("subsidyDays") subsidyDays: String): GaiaResponse<Double>


    /**
     * The id goes in the path, and the update model is serialized as the request body.
     */
    @POST("/api/app/subsidy/travel/info/{id}")
    suspend fun updateTravelSubsidyInfo(
        @Path("id") id: String,
        @Body body: StepSubsidyUpdateCheckModel
    ): GaiaResponse<Any>
}
