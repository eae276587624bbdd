/*
 * Declares the main page's suspending Retrofit endpoints; each result comes wrapped in
 * GaiaResponse, and the menu tree additionally in ListResponse.
 */
package unnamed

import com.brasaza.gaia.core.net.GaiaResponse
import com.brasaza.gaia.core.net.ListResponse
import com.brasaza.gaia.main.model.MenuModel
import com.brasaza.gaia.main.model.TaskCountResult
import com.brasaza.gaia.main.model.VersionUpdate
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Being suspend functions, these must run inside a coroutine; paths beginning with a slash resolve
 * from the host root, dropping any path in the Retrofit base URL.
 */
interface MainApi {

    /**
     * 获取用户权限菜单数据
     *
     * @param userId 用户ID
     */
    @GET("/api/app/menu/user/tree")
    suspend fun getMenuTree(@Query("userId") userId: String): GaiaResponse<ListResponse<MenuModel>>

    /**
     * 保存设备信息
     * @param info 设备信息
     */
    @POST("/api/app/user/info/device")
    suspend fun saveDeviceInfo(@Body info: Map<String, String>): GaiaResponse<Any>

    /**
     * 获取当前用户待办数量
     */
    @GET("/api/app/stat/pending/count")
    suspend fun getPendingCount(): GaiaResponse<TaskCountResult>

    /**
     * 检查app版本信息
     */
    @GET("/api/app/version/check")
    suspend fun checkVersion(): GaiaResponse<VersionUpdate>
}
