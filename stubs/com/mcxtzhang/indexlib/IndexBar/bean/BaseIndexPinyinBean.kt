// Stand-in for the mcxtzhang indexlib (not served by the registry): only the members the app calls.
// The index tag is the first letter of getTarget() (A-Z), or "#" for anything else.
package com.mcxtzhang.indexlib.IndexBar.bean

import com.mcxtzhang.indexlib.suspension.ISuspensionInterface

abstract class BaseIndexPinyinBean : ISuspensionInterface {
    abstract fun getTarget(): String

    fun getBaseIndexTag(): String {
        // Chinese text is not converted to pinyin here, so it gets "#".
        val c = getTarget().trim().firstOrNull()?.uppercaseChar()
        return if (c != null && c in 'A'..'Z') c.toString() else "#"
    }

    override fun isShowSuspension(): Boolean = true

    override fun getSuspensionTag(): String = getBaseIndexTag()
}
