package unnamed

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.NumberPicker

/**
 * Wheel dialog that picks one text out of a list.
 */
class ListWheelDialog(activity: Activity, private val items: List<String>) : WheelDialog(activity) {

    abstract class OnPickListener {
        abstract fun onPicked(position: Int, item: String)
    }

    private var selectedIndex = 0
    private var loop = false
    private var wheel: NumberPicker? = null
    private var onPickListener: OnPickListener? = null

    fun setLoop(loop: Boolean) { this.loop = loop }

    fun setSelectedIndex(index: Int) {
        if (index in items.indices) selectedIndex = index
        wheel?.value = selectedIndex
    }

    fun getSelectedIndex(): Int = wheel?.value ?: selectedIndex

    fun getSelectedItem(): String? = items.getOrNull(getSelectedIndex())

    fun setOnPickListener(listener: OnPickListener) { onPickListener = listener }

    override fun makeCenterView(): View = LinearLayout(activity).apply {
        gravity = Gravity.CENTER
        val picker = makeWheel(loop).apply {
            if (items.isNotEmpty()) {
                minValue = 0
                maxValue = items.size - 1
                displayedValues = items.toTypedArray()
                value = selectedIndex
            }
            setOnValueChangedListener { _, _, newVal -> selectedIndex = newVal }
        }
        wheel = picker
        addView(picker, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    }

    override fun onSubmit() {
        val index = getSelectedIndex()
        val item = items.getOrNull(index) ?: return
        onPickListener?.onPicked(index, item)
    }
}
