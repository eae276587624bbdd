/*
 * Describes follow-up stages with wire codes, display labels and colors. The companion turns a raw
 * code string into a label, or into a color read from app resources. Some codes differ from their
 * constant names (ARRIVE is "ARRIVED", NOT_ARRIVE is "NOT_BACK"), so lookups compare codes, never
 * names. Resource colors need AppHelper.context set before colorOf runs.
 */
package unnamed

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.brasaza.gaia.R

enum class FollowStage {
    PENDING,
    FOLLOWING,
    ARRIVE,
    FINISHED,
    NOT_ARRIVE,
    NOT_HIT;

    /**
     * The codes match FollowState's codes for the five shared stages; NOT_HIT exists only here.
     */
    val code: String
        get() = when (this) {
            PENDING -> "PENDING"
            FOLLOWING -> "FOLLOWING"
            ARRIVE -> "ARRIVED"
            FINISHED -> "FINISHED"
            NOT_ARRIVE -> "NOT_BACK"
            NOT_HIT -> "NOT_HIT"
        }

    val label: String
        get() = when (this) {
            PENDING -> "待处理"
            FOLLOWING -> "跟进中"
            ARRIVE -> "已到店"
            FINISHED -> "已结案"
            NOT_ARRIVE -> "不回店"
            NOT_HIT -> "未命中"
        }

    companion object {
        /**
         * Null or unknown codes return null rather than a fallback label.
         */
        fun labelOf(code: String?): String? =
            when (code) {
                PENDING.code -> PENDING.label
                FOLLOWING.code -> FOLLOWING.label
                ARRIVE.code -> ARRIVE.label
                FINISHED.code -> FINISHED.label
                NOT_ARRIVE.code -> NOT_ARRIVE.label
                NOT_HIT.code -> NOT_HIT.label
                else -> null
            }

        fun colorOf(code: String?): Int {
            // Without an application context, fall back to the default text color
            val context: Context = AppHelper.context ?: return Color.parseColor("#3A3E45")
            // NOT_HIT and unknown codes share the fallback color, so only the other five stages
            // read color resources.
            return when (code) {
                PENDING.code -> ContextCompat.getColor(context, R.color.red_2)
                FOLLOWING.code -> ContextCompat.getColor(context, R.color.orange_3)
                ARRIVE.code -> ContextCompat.getColor(context, R.color.green)
                FINISHED.code -> ContextCompat.getColor(context, R.color.primary_c1)
                NOT_ARRIVE.code -> ContextCompat.getColor(context, R.color.font_g4)
                NOT_HIT.code -> Color.parseColor("#3A3E45")
                else -> Color.parseColor("#3A3E45")
            }
        }
    }
}
