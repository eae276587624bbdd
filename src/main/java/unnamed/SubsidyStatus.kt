package unnamed

import android.graphics.Color
import androidx.core.content.ContextCompat
import com.brasaza.gaia.R

/**
 * 优惠补贴任务状态
 * value：接口中的状态码
 * label：中文名称
 * colorRes：标签颜色（已解析的颜色值）
 */
enum class SubsidyStatus(val value: String, val label: String) {
    TO_APPLY("TO_APPLY", "待申请"),
    TO_AUDIT("BIZ_TO_AUDIT", "待审核"),
    REJECT("REJECT", "已驳回"),
    TO_SETTLE("TO_SETTLE", "待结算"),
    SETTLED("SETTLED", "已结算");

    /** Status passed to the list page of this tab. */
    fun getType(): String = value

    val colorRes: Int
        get() {
            val ctx = AppHelper.context ?: return Color.parseColor("#3A3E45")
            return when (this) {
                TO_APPLY -> ContextCompat.getColor(ctx, R.color.green)
                TO_AUDIT -> ContextCompat.getColor(ctx, R.color.orange_3)
                REJECT -> ContextCompat.getColor(ctx, R.color.red_2)
                TO_SETTLE -> ContextCompat.getColor(ctx, R.color.green)
                SETTLED -> ContextCompat.getColor(ctx, R.color.primary_c1)
            }
        }

    companion object {
        // Tabs of the list page; REJECT has no tab of its own
        private val list = listOf(TO_APPLY, TO_AUDIT, TO_SETTLE, SETTLED)

        fun getList(): List<SubsidyStatus> = list

        fun getTitleList(): List<String> = list.map { it.label }

        /** Null or unknown values return null. */
        fun find(value: String?): SubsidyStatus? = values().firstOrNull { it.value == value }
    }
}
