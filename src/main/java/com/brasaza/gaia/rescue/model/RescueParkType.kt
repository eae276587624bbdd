/*
 * Enumerates the kinds of parking point, each with a fixed integer key.
 */
package com.brasaza.gaia.rescue.model

import androidx.annotation.Keep

@Keep
enum class RescueParkType(val key: Int) {
    Normal(0),//普通停车点
    Rescue(1),//救援中心停车点
    Org(2)//组织机构停车点
}
