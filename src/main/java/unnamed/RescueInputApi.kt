/*
 * A Retrofit service for accident clues. It lists messages not yet confirmed, deletes one by id,
 * imports or merges a clue from a RescueClipAnalysisResult, and analyses a message body into such
 * a result. Every call is a suspend function returning a GaiaResponse wrapper, so callers must
 * invoke them from a coroutine.
 */
package unnamed

import com.brasaza.gaia.core.model.PageList
import com.brasaza.gaia.core.model.RescueClipAnalysisResult
import com.brasaza.gaia.core.net.GaiaResponse
import com.brasaza.gaia.rescue_input.model.RescueConfirmSMSModel
import com.brasaza.gaia.rescue_input.model.RescueInputAddResult
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import java.util.HashMap

/**
 * In the unconfirmed-message list, a null preTime is left out of the query by Retrofit, which
 * gives the first page. pageSize is sent as the string "20" unless the caller passes another
 * value.
 */
interface RescueInputApi {

    /**
     * 待确认短信列表
     */
    @GET("/api/app/accident-clue/message/not-confirm/list")
    suspend fun getNeedConfirmSMSList(
        @Query("preTime") preTime: String? = null,
        @Query("pageSize") pageSize: String = "20"
    ): GaiaResponse<PageList<RescueConfirmSMSModel>>

    /**
     * The id is substituted into the URL path, and the response body is untyped.
     */
    @DELETE("/api/app/accident-clue/message/not-confirm/{id}")
    suspend fun deleteNotConfirmedMessage(@Path("id") id: String): GaiaResponse<Any>

    /**
     * 手动导入
     */
    @POST("/api/app/accident-clue/manual-import")
    suspend fun manualImport(
        @Body result: RescueClipAnalysisResult
    ): GaiaResponse<RescueInputAddResult>

    /**
     * 合并线索
     */
    @POST("/api/app/accident-clue/merge")
    suspend fun mergeClue(
        @Body result: RescueClipAnalysisResult
    ): GaiaResponse<Int>

    /**
     * 短信分析
     */
    @POST("/api/app/accident-clue/message/analysis")
    suspend fun analyzeMessage(
        @Body body: HashMap<String, String>
    ): GaiaResponse<RescueClipAnalysisResult>

}
