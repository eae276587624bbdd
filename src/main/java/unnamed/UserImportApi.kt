/*
 * Declares one Retrofit suspend endpoint that posts an AddUserImport body and returns an untyped
 * GaiaResponse.
 */
package unnamed

import com.brasaza.gaia.core.net.GaiaResponse
import com.brasaza.gaia.user_import.model.AddUserImport
import retrofit2.http.Body
import retrofit2.http.POST

interface UserImportApi {

    @POST("/api/app/customer/cus-vcl/import")
    suspend fun importCustomerVehicles(
        @Body model: AddUserImport
    ): GaiaResponse<Any>

}
