// Stand-in for the AndroidPicker WheelView (cn.qqtheme.framework, not served by the registry): only the members the
// app calls, i.e. the divider settings it hands to its wheel dialogs.
package cn.qqtheme.framework.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View

class WheelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    class DividerConfig {
        internal var lineColor = 0xFFDDDDDD.toInt()
        /** share of the width left out of the divider line: 0 = the line fills the width */
        internal var lineRatio = 0f
        /** line thickness in px */
        internal var lineThick = 1f

        fun setColor(color: Int): DividerConfig { lineColor = color; return this }
        fun setRatio(ratio: Float): DividerConfig { lineRatio = ratio; return this }
        fun setThick(thick: Float): DividerConfig { lineThick = thick; return this }
    }
}
