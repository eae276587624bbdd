@file:JvmName("ButtonLayoutUtils")

package unnamed

import android.view.ViewGroup
import android.widget.LinearLayout
import com.brasaza.gaia.core.widget.GaiaButton

/**
 * 设置按钮的外边距
 * @param button 按钮视图
 * @param left   左外边距
 * @param top    上外边距
 * @param right  右外边距
 * @param bottom 下外边距
 */
fun setButtonMargins(
    button: GaiaButton?,
    left: Int, top: Int,
    right: Int, bottom: Int
) {
    applyMargins(button, left, top, right, bottom)
}

/**
 * Does nothing for a null button, a non-LinearLayout parent, or other params. Reassigning
 * layoutParams makes the new margins take effect.
 */
private fun applyMargins(
    button: GaiaButton?,
    left: Int, top: Int,
    right: Int, bottom: Int
) {
    // 检查按钮是否非空且父容器是LinearLayout
    if (button != null && button.parent is LinearLayout) {
        // 获取已有的布局参数
        val lp = button.layoutParams as? LinearLayout.LayoutParams
        // 设置四边外边距
        lp?.setMargins(left, top, right, bottom)
        // 将修改后的参数重新应用到按钮
        button.layoutParams = lp as ViewGroup.LayoutParams?
    }
}
