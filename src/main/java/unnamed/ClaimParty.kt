/*
 * Identifies claim parties by string key, looks a party up by key and checks whether a key names
 * one of the two non-LXT parties.
 */
package unnamed

enum class ClaimParty(val key: String, val value: String) {
    LXT("LXT", "示例科技"),
    INSURANCE_COMPANY("INSURANCE_COMPANY", "保险公司"),
    THIRD_PARTY("THIRD_PARTY", "第三方");

    companion object {
        fun fromKey(key: String?): ClaimParty? {
            return ClaimParty.values().find { it.key == key }
        }

        /**
         * Compares raw keys, so null or unknown keys return false.
         */
        fun isExternal(key: String?): Boolean {
            return key == INSURANCE_COMPANY.key || key == THIRD_PARTY.key
        }

    }
}
