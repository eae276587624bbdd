// Stand-in for the mcxtzhang indexlib (not served by the registry): only the members the app calls.
// A vertical letter bar: touching a letter scrolls the list to the first item of that group and shows the letter
// in the given hint view while pressed.
package com.mcxtzhang.indexlib.IndexBar.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.mcxtzhang.indexlib.IndexBar.bean.BaseIndexPinyinBean

class IndexBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    private var layoutManager: LinearLayoutManager? = null
    private var needRealIndex = false
    private var pressedShowTextView: TextView? = null
    private var sourceDatasAlreadySorted = false
    private var sourceDatas: List<BaseIndexPinyinBean> = emptyList()
    private var indexes: List<String> = ALL
    /**
     * The text colour and size are fixed, whereas the library reads them from XML attributes and
     * also shades the bar while it is pressed.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF666666.toInt()
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, context.resources.displayMetrics)
    }

    fun setmLayoutManager(manager: LinearLayoutManager): IndexBar {
        layoutManager = manager
        return this
    }

    /** true: only the letters present in the data are shown */
    fun setNeedRealIndex(need: Boolean): IndexBar {
        needRealIndex = need
        updateIndexes()
        return this
    }

    fun setmPressedShowTextView(textView: TextView?): IndexBar {
        pressedShowTextView = textView
        return this
    }

    fun setSourceDatasAlreadySorted(sorted: Boolean): IndexBar {
        sourceDatasAlreadySorted = sorted
        return this
    }

    fun setmSourceDatas(datas: List<BaseIndexPinyinBean>): IndexBar {
        // Sorts by the raw target text, not by its pinyin as the library does, and puts the "#"
        // items last.
        sourceDatas = if (sourceDatasAlreadySorted) datas else datas.sortedWith(compareBy<BaseIndexPinyinBean> {
            if (it.getBaseIndexTag() == "#") 1 else 0
        }.thenBy { it.getTarget() })
        updateIndexes()
        return this
    }

    private fun updateIndexes() {
        indexes = if (needRealIndex) sourceDatas.map { it.getBaseIndexTag() }.distinct() else ALL
        requestLayout()
        invalidate()
    }

    private val cellHeight get() = if (indexes.isEmpty()) 0f else (height - paddingTop - paddingBottom).toFloat() / indexes.size

    override fun onDraw(canvas: Canvas) {
        val fm = paint.fontMetrics
        indexes.forEachIndexed { i, index ->
            val centerY = paddingTop + cellHeight * (i + 0.5f)
            canvas.drawText(index, width / 2f, centerY - (fm.ascent + fm.descent) / 2, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (indexes.isEmpty() || cellHeight <= 0f) return true
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val i = ((event.y - paddingTop) / cellHeight).toInt().coerceIn(0, indexes.size - 1)
                val index = indexes[i]
                pressedShowTextView?.apply { text = index; visibility = VISIBLE }
                val position = sourceDatas.indexOfFirst { it.getBaseIndexTag() == index }
                if (position >= 0) layoutManager?.scrollToPositionWithOffset(position, 0)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> pressedShowTextView?.visibility = GONE
        }
        return true
    }

    private companion object {
        val ALL = ('A'..'Z').map { it.toString() } + "#"
    }
}
