// Stand-in for the jzxiang pickerview library (not served by the registry): only the members the app calls.
package com.jzxiang.pickerview.wheel

interface OnWheelChangedListener {
    fun onChanged(view: WheelView?, oldValue: Int, newValue: Int)
}
