package unnamed

import android.graphics.Color
import androidx.core.content.ContextCompat
import com.brasaza.gaia.R

/**
 * 补贴任务状态（车窗、台阶、刮擦、优惠补贴共用；StepSubsidyStatus、ProcessStatus、SubsidyStatus 为其别名）
 * code：接口中的状态码
 * label：中文名称
 * color：标签颜色
 */
enum class SubsidyAuditStatus(val code: String, val label: String) {
    TO_APPLY("TO_APPLY", "待申请"),
    TO_AUDIT("BIZ_TO_AUDIT", "待审核"),
    REJECT("REJECT", "已驳回"),
    TO_SETTLE("TO_SETTLE", "待结算"),
    SETTLED("SETTLED", "已结算");

    val color: Int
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
        private val tabs = listOf(TO_APPLY, TO_AUDIT, TO_SETTLE, SETTLED)

        fun getList(): List<SubsidyAuditStatus> = tabs

        fun getTitleList(): List<String> = tabs.map { it.label }

        /** Null or unknown codes return null. */
        fun fromCode(code: String?): SubsidyAuditStatus? = values().firstOrNull { it.code == code }
    }
}
