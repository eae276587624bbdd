/*
 * Declares the Retrofit endpoints for accident reminders: fetching one record by id, listing
 * records page by page, and patching a record as arrived or not back. Each call is a suspend
 * function that returns the server's GaiaResponse wrapper.
 */
package unnamed

import com.brasaza.gaia.accident_follow.model.AccidentFollowDetailModel
import com.brasaza.gaia.accident_follow.model.AccidentFollowListModel
import com.brasaza.gaia.accident_follow.model.AccidentFollowUpdateCheckModel
import com.brasaza.gaia.core.model.PageList
import com.brasaza.gaia.core.net.GaiaResponse

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.Path
import retrofit2.http.Query

interface AccidentFollowApi {

    @GET("/api/app/accident-remind/{id}")
    suspend fun getAccidentFollowDetail(@Path("id") id: String): GaiaResponse<AccidentFollowDetailModel>

    @PATCH("/api/app/accident-remind/arrived")
    suspend fun markArrived(@Body model: AccidentFollowUpdateCheckModel): GaiaResponse<Any>

    @PATCH("/api/app/accident-remind/{id}/not-back")
    suspend fun markNotBack(@Path("id") id: String): GaiaResponse<Any>

    /**
     * Retrofit drops null query values, so leaving preTime and condition unset sends neither one.
     * pageSize defaults to the string 20 unless the caller overrides it.
     */
    @GET("/api/app/accident-remind/list")
    suspend fun getAccidentFollowList(
        @Query("preTime") preTime: String? = null,
        @Query("condition") condition: String? = null,
        @Query("pageSize") pageSize: String? = "20",
    ): GaiaResponse<PageList<AccidentFollowListModel>>
}
