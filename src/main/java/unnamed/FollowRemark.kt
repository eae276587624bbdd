/*
 * Lists follow-up remark options keyed by string, with lookup by key. FOLLOW_REMARK_0 is declared
 * last, so values() puts it after the numbered remarks.
 */
package unnamed

enum class FollowRemark(val key: String, val value: String) {
    FOLLOW_REMARK_1("FOLLOW_REMARK_1", "轻微刮擦，暂时不修"),
    FOLLOW_REMARK_2("FOLLOW_REMARK_2", "4S店已联系车主"),
    FOLLOW_REMARK_3("FOLLOW_REMARK_3", "保险公司未完成定损，暂不回店"),
    FOLLOW_REMARK_4("FOLLOW_REMARK_4", "有人受伤，回店时间待定"),
    FOLLOW_REMARK_5("FOLLOW_REMARK_5", "下次保养时再检查"),
    FOLLOW_REMARK_0("FOLLOW_REMARK_0", "其他"),
    ;
    companion object {
        /**
         * Null or unknown keys return null.
         */
        fun fromKey(key: String?): FollowRemark? {
            return values().find { it.key == key }
        }

    }
}
