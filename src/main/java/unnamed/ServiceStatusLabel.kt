/*
 * Converts a service status code into its Chinese display label for the UI.
 */
package unnamed

object ServiceStatusLabel {
    fun toLabel(s: String?): String {
        // Any code not listed, and null, gives an empty string, so callers get a blank label and
        // never the raw code.
        return when (s) {
            "PENDING" -> "待生效"
            "VALID" -> "已生效"
            "FINISHED" -> "已结案"
            "CREATE_COLLISION" -> "接收碰撞线索"
            "CREATE_BOOKING_ORDER" -> "创建预约订单"
            "ARRIVED" -> "已到店"
            "AUDIT_BOOKING_ORDER" -> "补全到店资料且审核通过"
            "ABOLISHED" -> "已撤销"
            "SERVICE_TERMINATION" -> "服务终止"
            "SERVICE_TERMINATION_SETTLEMENT" -> "服务终止-被盗未找回"
            "SERVICE_TERMINATION_EXPIRE" -> "服务终止-过期"
            "SERVICE_TERMINATION_SURRENDER" -> "服务终止-退费"
            else -> ""
        }
    }
}
