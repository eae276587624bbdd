// Stand-in for MMKV (served, but its native library cannot load on the JVM): only the members the app calls.
// Each MMKV instance stores its values in a SharedPreferences file of the same id; writes are saved at once,
// as MMKV does, so commit()/apply() only report success.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) : SharedPreferences, SharedPreferences.Editor {

    fun removeValueForKey(key: String?) {
        prefs.edit().remove(key).commit()
    }

    // SharedPreferences

    override fun getAll(): MutableMap<String, *> = prefs.all

    override fun getString(key: String?, defValue: String?): String? = prefs.getString(key, defValue)

    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? =
        prefs.getStringSet(key, defValues)

    override fun getInt(key: String?, defValue: Int): Int = prefs.getInt(key, defValue)

    override fun getLong(key: String?, defValue: Long): Long = prefs.getLong(key, defValue)

    override fun getFloat(key: String?, defValue: Float): Float = prefs.getFloat(key, defValue)

    override fun getBoolean(key: String?, defValue: Boolean): Boolean = prefs.getBoolean(key, defValue)

    override fun contains(key: String?): Boolean = prefs.contains(key)

    override fun edit(): SharedPreferences.Editor = this

    /**
     * Listeners are registered on the backing preferences, whereas MMKV throws
     * UnsupportedOperationException for change listeners.
     */
    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) =
        prefs.registerOnSharedPreferenceChangeListener(listener)

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) =
        prefs.unregisterOnSharedPreferenceChangeListener(listener)

    // SharedPreferences.Editor: every change is written at once

    override fun putString(key: String?, value: String?): SharedPreferences.Editor =
        apply { prefs.edit().putString(key, value).commit() }

    override fun putStringSet(key: String?, values: MutableSet<String>?): SharedPreferences.Editor =
        apply { prefs.edit().putStringSet(key, values).commit() }

    override fun putInt(key: String?, value: Int): SharedPreferences.Editor =
        apply { prefs.edit().putInt(key, value).commit() }

    override fun putLong(key: String?, value: Long): SharedPreferences.Editor =
        apply { prefs.edit().putLong(key, value).commit() }

    override fun putFloat(key: String?, value: Float): SharedPreferences.Editor =
        apply { prefs.edit().putFloat(key, value).commit() }

    override fun putBoolean(key: String?, value: Boolean): SharedPreferences.Editor =
        apply { prefs.edit().putBoolean(key, value).commit() }

    override fun remove(key: String?): SharedPreferences.Editor = apply { removeValueForKey(key) }

    override fun clear(): SharedPreferences.Editor = apply { prefs.edit().clear().commit() }

    override fun commit(): Boolean = true

    override fun apply() {}

    companion object {
        private const val DEFAULT_ID = "mmkv.default"
        private var appContext: Context? = null
        private val instances = HashMap<String, MMKV>()

        /** Returns the root folder; here the SharedPreferences folder of the app. */
        @JvmStatic
        fun initialize(context: Context): String {
            appContext = context.applicationContext ?: context
            synchronized(instances) { instances.clear() }
            // MMKV itself returns its mmkv folder under the app's files directory.
            return appContext!!.applicationInfo.dataDir + "/shared_prefs"
        }

        @JvmStatic
        fun defaultMMKV(): MMKV = mmkvWithID(DEFAULT_ID)

        @JvmStatic
        fun mmkvWithID(mmapID: String?): MMKV {
            val context = checkNotNull(appContext) { "You should Call MMKV.initialize() first." }
            val id = mmapID ?: DEFAULT_ID
            return synchronized(instances) {
                instances.getOrPut(id) { MMKV(context.getSharedPreferences(id, Context.MODE_PRIVATE)) }
            }
        }
    }
}
