package com.brasaza.gaia.account.model

import androidx.annotation.Keep

/**
 * One node of the user's org tree; childs holds the orgs below it. checked is set on the client for
 * the org the user last logged into.
 */
@Keep
data class UserOrg(
    var id: String? = null,
    var name: String? = null,
    var tags: String? = null,
    var childs: List<UserOrg>? = null,
    var checked: Boolean = false
)
