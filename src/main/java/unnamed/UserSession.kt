package unnamed

import com.brasaza.gaia.account.model.UserInfo
import com.tencent.mmkv.MMKV

private var cachedUserId: String? = null
private var cachedUserInfo: UserInfo? = null

private val userIdLiveData = MutableLiveData<String?>()

private val userInfoLiveData = MutableLiveData<UserInfo?>()

/**
 * Call on the main thread, since the LiveData value is set directly. Null or blank ids are not
 * persisted.
 */
fun setUserId(id: String?) {
    cachedUserId = id
    userIdLiveData.value = id
    if (!id.isNullOrBlank()) {
        MMKV.defaultMMKV().putString("MMKV_KEY_OF_USER_ID", id).apply()
    }
}

fun getUserId(): String? {
    return cachedUserId ?: cachedUserInfo?.id
}

fun getUserInfo(): UserInfo? {
    return cachedUserInfo
}

fun setUserInfo(info: UserInfo?) {
    cachedUserInfo = info
    userInfoLiveData.value = info
    // Serialization failures are swallowed, and a null info leaves the stored copy untouched.
    runCatching {
        val json = info?.let { GsonHelper.toJson(it) }
        if (!json.isNullOrBlank()) {
            MMKV.defaultMMKV().putString("MMKV_KEY_OF_USER_INFO", json).apply()
        }
    }
}

fun getUserInfoLiveData(): MutableLiveData<UserInfo?> {
    return userInfoLiveData
}

fun getLoginUserOrgType(): String? {
    return MMKV.defaultMMKV().getString("MMKV_KEY_OF_LOGIN_USER_ORG_TYPE", null)
}

fun clearSession() {
    // Must run before setUserId(null), because the per-user store is opened by the current id.
    val mmkv = MMKV.mmkvWithID(getUserId())
    mmkv.c("MMKV_KEY_OF_TICKET")
    mmkv.commit()
    setUserId(null)
    MMKV.defaultMMKV().c("MMKV_KEY_OF_USER_ID")
    setUserInfo(null)
    MMKV.defaultMMKV().c("MMKV_KEY_OF_USER_INFO")
    MMKV.defaultMMKV().c("MMKV_KEY_OF_LOGIN_USER_ORG_TYPE")
}

fun restoreSession() {
    runCatching {
        val id = MMKV.defaultMMKV().getString("MMKV_KEY_OF_USER_ID", "")
        if (!id.isNullOrBlank()) {
            setUserId(id)
        }
        val json = MMKV.defaultMMKV().getString("MMKV_KEY_OF_USER_INFO", "")
        if (!json.isNullOrBlank()) {
            // Unreadable stored JSON returns early and leaves the user info unset.
            val parsed = runCatching { GsonHelper.getGson().fromJson(json, UserInfo::class.java) }
                .getOrNull() ?: return
            setUserInfo(parsed)
        }
    }
}
