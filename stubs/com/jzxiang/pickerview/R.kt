// Stand-in for the jzxiang pickerview library's R (not served by the registry): only the ids the app looks up. The
// app's own layouts declare these ids, so they map to the app's R.
package com.jzxiang.pickerview

object R {
    object id {
        @JvmField val tv_title = com.brasaza.gaia.R.id.tv_title
        @JvmField val tv_cancel = com.brasaza.gaia.R.id.tv_cancel
        @JvmField val tv_sure = com.brasaza.gaia.R.id.tv_sure
    }
}
