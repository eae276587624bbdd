/*
 * Maps the two org types to their server keys; isStore and isCorporation compare a nullable key by
 * equality, so null matches neither type.
 */
package com.brasaza.gaia.account.model

/**
 * Organisation type a user logs in as. key is the value the server uses for orgType and for an
 * org's tags, and is what the session stores.
 */
enum class UserOrgType(val key: String) {
    /**
     * 单店
     */
    STORE("STORE"),

    /**
     * 集团
     */
    CORPORATION("CORPORATION");

    companion object {
        fun isStore(key: String?): Boolean = key == STORE.key

        fun isCorporation(key: String?): Boolean = key == CORPORATION.key
    }
}
