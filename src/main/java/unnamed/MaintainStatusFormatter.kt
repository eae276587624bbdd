/*
 * Turns maintenance clue status codes into display text, color ints and color resource ids. Each
 * function is a plain when over the code string, except getStatusTextColor, which also reads
 * AppHelper.context.
 */
package unnamed

import android.graphics.Color
import androidx.core.content.ContextCompat
import com.brasaza.gaia.R
import com.brasaza.gaia.maintain.model.MaintainDetail
import unnamed.DateUtils.convertDateFormat

object MaintainStatusFormatter {
    fun getStatusDescription(status: String?, detail: MaintainDetail?): String {
        return when (status) {
            // Status "2" embeds the next mileage and date, and "4" embeds the delay date, with
            // dates reformatted to yyyy.MM.dd. A null field inside a template prints as the text
            // null.
            null -> ""
            "1" -> "已受理"
            "2" -> "已关闭(下次保养里程:${detail?.clueInfo?.nextMaintenanceMileage}km。 下次保养时间: ${detail?.clueInfo?.nextMaintenanceDate?.let { convertDateFormat(it, to = "yyyy.MM.dd") }})"
            "3" -> "已忽略(${
                when (detail?.clueInfo?.ignoreType) {
                    "1" -> "忽略本次"
                    "2" -> "忽略永久"
                    else -> "--"
                }
            })"

            "4" -> "已延迟(延迟日期: ${detail?.clueInfo?.delayHandleTime?.let { convertDateFormat(it, to = "yyyy.MM.dd") }})"
            else -> ""
        }
    }
    fun getHandleStatusText(status: String?): String {
        return when (status) {
            "1" -> "待处理"
            "2" -> "已处理"
            else -> ""
        }
    }

    fun getStatusTextColor(status: String?): Int {
        // Status "1" gets orange_3 and any other value gets green. With no context, the fixed hex
        // color is returned instead.
        return AppHelper.context?.let { ctx ->
            ContextCompat.getColor(
                ctx,
                if (status == "1") R.color.orange_3
                else R.color.green
            )
        }
            ?: Color.parseColor("#49C0D2")
    }

    fun getStatusTextColorRes(status: String?): Int {
        return when (status) {
            "4" -> R.color.red_2
            else -> R.color.font_g2
        }
    }

}
