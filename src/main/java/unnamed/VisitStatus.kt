/*
 * Enumerates shop visit states and gives each one a server key, a Chinese label and a display
 * colour. fromKey maps a key string back to its constant and returns null for null or unknown
 * input.
 */
package unnamed

import android.content.Context
import android.graphics.Color

import androidx.core.content.ContextCompat

import com.brasaza.gaia.R

enum class VisitStatus {
    ARRIVED,   // 到店
    LEAVED;   // 离店

    fun getKey(): String {
        return when (this) {
            ARRIVED -> "ARRIVED"
            LEAVED -> "LEAVED"
        }
    }

    fun getLabel(): String {
        return when (this) {
            ARRIVED -> "已到店"
            LEAVED -> "已离店"
        }
    }

    // Falls back to a fixed grey when no context is available
    fun getColor(): Int {
        // Colour resources are resolved through ContextCompat against whatever context AppHelper
        // holds at call time, so the result follows that context's current theme and
        // configuration.
        return if (AppHelper.context == null) Color.parseColor("#3A3E45") else when (this) {
            ARRIVED -> ContextCompat.getColor(AppHelper.context!!, R.color.green)
            LEAVED -> ContextCompat.getColor(AppHelper.context!!, R.color.primary_c1)
        }
    }

    companion object {
        fun fromKey(key: String?): VisitStatus? {
            return when (key) {
                ARRIVED.getKey() -> ARRIVED
                LEAVED.getKey() -> LEAVED
                else -> null
            }
        }


    }
}
