/*
 * Holds a nullable id, key and name that describe one issue type.
 */
package com.brasaza.gaia.account.model

import androidx.annotation.Keep

@Keep
data class IssueType(
    var id:Int?=null,
    var key:String?=null,
    var name:String?=null
)
