/*
 * Declares the Retrofit suspend endpoints for window subsidies: a paged list, detail by id, and an
 * info update by id. Each endpoint returns a GaiaResponse wrapper.
 */
package unnamed

import com.brasaza.gaia.core.net.GaiaResponse
import com.brasaza.gaia.window_subsidy.model.WindowSubsidyListModel
import com.brasaza.gaia.window_subsidy.model.WindowSubsidyModel
import com.brasaza.gaia.window_subsidy.model.WindowSubsidyUpdateCheckModel
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface WindowSubsidyApi {

    /**
     * Retrofit leaves out null status, preTime and search values, and pageSize is "20" unless the
     * caller gives another value.
     */
    @GET("/api/app/subsidy/window/list")
    suspend fun getWindowSubsidyList(
        @Query("status") status: String? = null,
        @Query("preTime") preTime: String? = null,
        @Query("search") search: String? = null,
        @Query("pageSize") pageSize: String? = "20",
    ): GaiaResponse<WindowSubsidyListModel>


    @GET("/api/app/subsidy/window/detail/{id}")
    suspend fun getWindowSubsidyDetail(
        @Path("id") id: String
    ): GaiaResponse<WindowSubsidyModel>


    @POST("/api/app/subsidy/window/info/{id}")
    suspend fun updateWindowSubsidyInfo(
        @Path("id") id: String,
        @Body body: WindowSubsidyUpdateCheckModel
    ): GaiaResponse<Any>
}
