// Stand-in for the mcxtzhang indexlib (not served by the registry): only the members the app calls.
package com.mcxtzhang.indexlib.suspension

interface ISuspensionInterface {
    fun isShowSuspension(): Boolean
    fun getSuspensionTag(): String
}
