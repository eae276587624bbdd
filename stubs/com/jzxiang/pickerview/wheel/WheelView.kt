// Stand-in for the jzxiang pickerview library's WheelView (not served by the registry): only the members the app
// calls. Changing the current item tells the changing listeners (old value, new value).
package com.jzxiang.pickerview.wheel

import android.content.Context
import android.util.AttributeSet
import android.view.View

class WheelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    private val changingListeners = ArrayList<OnWheelChangedListener>()

    /**
     * Any value is taken as it is, while the library's wheel ignores or wraps an index that falls
     * outside its adapter's items.
     */
    var currentItem: Int = 0
        set(value) {
            if (value == field) return
            val old = field
            field = value
            changingListeners.forEach { it.onChanged(this, old, value) }
            invalidate()
        }

    fun addChangingListener(listener: OnWheelChangedListener) {
        changingListeners.add(listener)
    }
}
