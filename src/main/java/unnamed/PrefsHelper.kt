/*
 * Lazily opens one private SharedPreferences file and caches it, so later calls return the cached
 * instance whatever Context they pass.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences

object PrefsHelper {
    private var sharedPrefs: SharedPreferences? = null
    private val PREFS_NAME = "NAME_OF_GLOBAL_SHARED_PREFERENCES"
    fun getPrefs(context: Context): SharedPreferences {
        if (sharedPrefs == null) {
            sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
        return sharedPrefs!!
    }

}
