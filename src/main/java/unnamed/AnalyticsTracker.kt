/*
 * Sends app analytics events through the Sensors Data SDK. init must run before track, because
 * track uses the SDK's shared instance. Each event is named from its module, page and event parts,
 * and it carries user and shop ids read from UserSession.
 */
package unnamed

import android.app.Application

import com.sensorsdata.analytics.android.sdk.SAConfigOptions
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI

import org.json.JSONObject

object AnalyticsTracker {
    fun init(application: Application, showLog: Boolean) {
        val configOptions = SAConfigOptions("http://collect.example/logcollect/collect/batch?app_name=xytapp")
        configOptions.setAutoTrackEventType(3).enableLog(showLog).setFlushBulkSize(1)
        SensorsDataAPI.startWithConfigOptions(application, configOptions)
    }

    /**
     * 埋点，事件名为 xytapp_{module}_{page}_{event}
     *
     * @param module 模块
     * @param page 页面
     * @param event 事件
     * @param map 事件属性，另附带 xyt_id、account_type、shop_id
     */
    fun track(
        module: String,
        page: String,
        event: String,
        map: HashMap<String, Any>? = null
    ) {
        val name = "xytapp_${module}_${page}_${event}"
        val properties = map.buildProperties()
        SensorsDataAPI.sharedInstance().track(name, properties)
    }

    private fun HashMap<String, Any>?.buildProperties(): JSONObject {
        // A map passed in by the caller is written to directly. It keeps the three added keys
        // after the call, and any caller values under those keys are replaced.
        val realMap = this ?: hashMapOf()
        val uid = UserSession.userInfo?.id?.toLongOrNull()
        val keyUid = "xyt_id"
        // A missing user, or an id that is not a number such as "abc", gives 0. An id of "123"
        // gives 123.
        if (uid != null) {
            realMap[keyUid] = uid
        } else {
            realMap[keyUid] = 0L
        }
        val keyAccountType = "account_type"
        realMap[keyAccountType] = UserSession.userInfo?.userCategory ?: ""
        val keyShopOrg = "shop_id"
        var shopId = 0L
        // shop_id follows the same rule: an absent or non-numeric org id leaves 0.
        UserSession.userInfo?.lastLoginOrgId?.toLongOrNull()?.let { shopId = it }
        realMap[keyShopOrg] = shopId
        return JSONObject().apply {
            realMap.forEach { (k, v) ->
                put(k, v)
            }
        }
    }
}
