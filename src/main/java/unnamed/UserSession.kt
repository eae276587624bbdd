/*
 * Holds the logged-in user's id and profile in memory, publishes them through LiveData, and
 * persists them to the default MMKV store. Each setter writes the cache, then LiveData, then
 * storage. restoreSession reads storage back through the same setters. clearSession removes the
 * per-user ticket and the stored keys. LiveData is set through value, so the setters must run on
 * the main thread.
 */
package unnamed

import com.brasaza.gaia.account.model.UserInfo
import com.tencent.mmkv.MMKV
import androidx.lifecycle.MutableLiveData

object UserSession {
    private var cachedUserId: String? = null
    private var cachedUserInfo: UserInfo? = null

    private val userIdLiveData = MutableLiveData<String?>()

    val userInfoLiveData = MutableLiveData<UserInfo?>()

    var userId: String?
        get() {
            // Falls back to the profile's id when no id was set directly.
            return cachedUserId ?: cachedUserInfo?.id
        }
        set(id) {
            cachedUserId = id
            userIdLiveData.value = id
            // A null or blank id clears only memory and LiveData and leaves the stored key in
            // place, which is why clearSession removes it explicitly.
            if (!id.isNullOrBlank()) {
                MMKV.defaultMMKV().putString("MMKV_KEY_OF_USER_ID", id).apply()
            }
        }

    var userInfo: UserInfo?
        get() {
            return cachedUserInfo
        }
        set(info) {
            cachedUserInfo = info
            userInfoLiveData.value = info
            // Serialization errors are swallowed, so memory is updated while storage stays
            // unchanged.
            runCatching {
                val json = info?.let { GsonHelper.toJson(it) }
                if (!json.isNullOrBlank()) {
                    MMKV.defaultMMKV().putString("MMKV_KEY_OF_USER_INFO", json).apply()
                }
            }
        }

    val loginUserOrgType: String?
        get() {
            return MMKV.defaultMMKV().getString("MMKV_KEY_OF_LOGIN_USER_ORG_TYPE", null)
        }

    fun clearSession() {
        // Must run before userId = null, because the per-user store is opened by the current id.
        val mmkv = MMKV.mmkvWithID(userId)
        mmkv.removeValueForKey("MMKV_KEY_OF_TICKET")
        mmkv.commit()
        userId = null
        MMKV.defaultMMKV().removeValueForKey("MMKV_KEY_OF_USER_ID")
        userInfo = null
        MMKV.defaultMMKV().removeValueForKey("MMKV_KEY_OF_USER_INFO")
        MMKV.defaultMMKV().removeValueForKey("MMKV_KEY_OF_LOGIN_USER_ORG_TYPE")
    }

    fun restoreSession() {
        runCatching {
            val id = MMKV.defaultMMKV().getString("MMKV_KEY_OF_USER_ID", "")
            if (!id.isNullOrBlank()) {
                userId = id
            }
            val json = MMKV.defaultMMKV().getString("MMKV_KEY_OF_USER_INFO", "")
            if (!json.isNullOrBlank()) {
                // A parse failure returns from restoreSession, keeping any restored id but leaving
                // userInfo as it was.
                val parsed = runCatching { GsonHelper.gson.fromJson(json, UserInfo::class.java) }
                    .getOrNull() ?: return
                userInfo = parsed
            }
        }
    }
}
