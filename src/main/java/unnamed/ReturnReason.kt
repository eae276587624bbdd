/*
 * Lists return reasons as pairs of key and display text, where each key equals its constant name,
 * with lookup from a stored key.
 */
package unnamed

enum class ReturnReason(val key: String, val value: String) {
    REASON_FAR_AWAY("REASON_FAR_AWAY", "太远，交通不便，异地出险"),
    REASON_MINOR_INCIDENT("REASON_MINOR_INCIDENT", "小剐蹭不维修"),
    REASON_EXPENSIVE("REASON_EXPENSIVE", "价格原因"),
    REASON_MANY_CAR("REASON_MANY_CAR", "报对方保险"),
    REASON_NONLOCAL("REASON_NONLOCAL", "长期外地用车，不回本地"),
    REASON_MISTAKE("REASON_MISTAKE", "线索有误"),
    REASON_REPAIR_SHOP("REASON_REPAIR_SHOP", "选择修理厂维修"),
    REASON_OTHER_ORG("REASON_OTHER_ORG", "回其他品牌4S店"),
    REASON_NOT_CONTACT("REASON_NOT_CONTACT", "联系不上车主"),
    REASON_OTHER("REASON_OTHER", "自行处理");

    companion object {
        /**
         * find scans in declaration order and returns null for null or unknown keys. valueOf would
         * also match, since keys equal names, but it throws instead.
         */
        fun fromKey(key: String?): ReturnReason? {
            return values().find { it.key == key }
        }

    }
}
