/*
 * One customer search result row with a mutable searchKey, where registerKlcText maps a true or
 * false registerKlicen to a label and null to null.
 */
package com.brasaza.gaia.search_info.model

import androidx.annotation.Keep

@Keep
data class SearchPersonListModel(
    val name: String?= null,
    val registerPhone: String?= null,
    val source: String?= null,
    val registerKlicen: Boolean?= null,
    val customerOrgId: String?= null,

    var searchKey: String?= null
) {

    val registerKlcText: String?
        get() = when (registerKlicen) {
            true -> "已注册"
            false -> "未注册"
            else ->  null
        }
}
