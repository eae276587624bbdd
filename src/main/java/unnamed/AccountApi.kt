/*
 * Declares the Retrofit endpoints for account work: image captcha and verification codes, login by
 * username or phone, user info and organisation lists, password and phone changes, message-control
 * settings, feedback, and logout. Every method is a suspend function whose result comes wrapped in
 * GaiaResponse. All paths start with a slash, so Retrofit resolves them from the host root instead
 * of appending them to any path on the base URL.
 */
package unnamed

import com.brasaza.gaia.account.model.AddFeedback
import com.brasaza.gaia.account.model.ChangeMessageControl
import com.brasaza.gaia.account.model.Feedback
import com.brasaza.gaia.account.model.ImgCaptcha
import com.brasaza.gaia.account.model.IssueType
import com.brasaza.gaia.account.model.MessageControl
import com.brasaza.gaia.account.model.RequestLoginPwd
import com.brasaza.gaia.account.model.ResponseLogin
import com.brasaza.gaia.account.model.UserInfo
import com.brasaza.gaia.account.model.UserOrg
import com.brasaza.gaia.account.viewmodel.UserResp
import com.brasaza.gaia.core.model.PageList
import com.brasaza.gaia.core.net.GaiaResponse

import java.util.ArrayList
import java.util.HashMap

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface AccountApi {
    // 获取图片验证码和key
    @GET("/auth_service/api/captcha/")
    suspend fun getImgCaptcha(): GaiaResponse<ImgCaptcha>

    // 用户问题反馈
    @POST("/api/app/feedback/submit")
    suspend fun submitFeedback(@Body body: AddFeedback): GaiaResponse<Any?>

    // 修改消息状态
    @PATCH("/api/app/user/message-control")
    suspend fun changeMessageControl(@Body body: ChangeMessageControl): GaiaResponse<Any?>

    // 密码登录
    @POST("/api/app/user/login/username")
    suspend fun loginByUsername(@Body body: RequestLoginPwd): GaiaResponse<ResponseLogin>

    // 获取用户信息
    @GET("/api/app/user/info/after-login")
    suspend fun getUserInfo(@Query("orgType") orgType: String): GaiaResponse<UserInfo>

    //反馈列表
    @GET("/api/app/feedback/myself")
    suspend fun getMyFeedbacks(@QueryMap querys: HashMap<String, Any>?): GaiaResponse<PageList<Feedback>>

    // 发送验证码
    @POST("/auth_service/api/verify_code/")
    suspend fun sendVerifyCode(@Body body: Map<String, String>): GaiaResponse<Any?>

    // 退出登录
    @GET("/api/app/user/logout")
    suspend fun logout(): GaiaResponse<Any?>

    // 获取用户加盟体系机构
    @GET("/api/app/user/user-org")
    suspend fun getUserOrgs(@Query("orgType") orgType: String): GaiaResponse<ArrayList<UserOrg>>

    // 验证码登录
    @POST("/api/app/user/login/phone")
    suspend fun loginByPhone(@Body body: Map<String, String>): GaiaResponse<ResponseLogin>

    // 获取用户信息控制
    @GET("/api/app/user/info/message-control")
    suspend fun getMessageControl(): GaiaResponse<MessageControl>

    // 设置用户密码
    @POST("/api/app/user/set-password")
    suspend fun setPassword(@Body body: Map<String, String>): GaiaResponse<UserInfo>

    // 获取问题反馈分类
    @GET("/api/app/feedback/type")
    suspend fun getFeedbackTypes(): GaiaResponse<ArrayList<IssueType>>

    // 修改用户手机号
    @PATCH("/api/app/user/phone")
    suspend fun changePhone(@Body body: Map<String, String>): GaiaResponse<Any?>

    // 重置用户密码
    @PATCH("/api/app/user/reset-password")
    suspend fun resetPassword(@Body body: Map<String, String>): GaiaResponse<Any?>

    // 切换加盟体系
    @PATCH("/api/app/user/check-org")
    suspend fun checkOrg(@Body body: Map<String, String>): GaiaResponse<UserResp?>

    // 更新用户默认抽屉
    @PATCH("/api/app/user/card")
    suspend fun updateCard(@Body body: Map<String, String>): GaiaResponse<Any?>
}
