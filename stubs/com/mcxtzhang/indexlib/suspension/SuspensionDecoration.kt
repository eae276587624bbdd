// Stand-in for the mcxtzhang indexlib (not served by the registry): only the members the app calls.
// Draws a title bar (the item's suspension tag) above the first item of each group and keeps the current group's
// title pinned at the top of the list.
package com.mcxtzhang.indexlib.suspension

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SuspensionDecoration(context: Context, datas: List<ISuspensionInterface>?) : RecyclerView.ItemDecoration() {
    private var mDatas: List<ISuspensionInterface>? = datas
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = Rect()
    private val titleHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, context.resources.displayMetrics).toInt()
    private val titleStart = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, context.resources.displayMetrics)
    private var colorTitleBg = 0xFFFFFFFF.toInt()
    private var colorTitleFont = 0xFF666666.toInt()

    init {
        paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, context.resources.displayMetrics)
    }

    fun setmDatas(datas: List<ISuspensionInterface>?): SuspensionDecoration {
        mDatas = datas
        return this
    }

    fun setTitleFontSize(size: Int): SuspensionDecoration {
        paint.textSize = size.toFloat()
        return this
    }

    fun setColorTitleBg(color: Int): SuspensionDecoration {
        colorTitleBg = color
        return this
    }

    fun setColorTitleFont(color: Int): SuspensionDecoration {
        colorTitleFont = color
        return this
    }

    private fun startsGroup(position: Int): Boolean {
        val datas = mDatas ?: return false
        val item = datas.getOrNull(position) ?: return false
        if (!item.isShowSuspension()) return false
        return position == 0 || item.getSuspensionTag() != datas[position - 1].getSuspensionTag()
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = (view.layoutParams as RecyclerView.LayoutParams).viewLayoutPosition
        outRect.set(0, if (startsGroup(position)) titleHeight else 0, 0, 0)
    }

    private fun drawTitle(c: Canvas, left: Int, right: Int, bottom: Int, tag: String) {
        paint.color = colorTitleBg
        c.drawRect(left.toFloat(), (bottom - titleHeight).toFloat(), right.toFloat(), bottom.toFloat(), paint)
        paint.color = colorTitleFont
        paint.getTextBounds(tag, 0, tag.length, bounds)
        c.drawText(tag, left + titleStart, bottom - (titleHeight / 2f - bounds.height() / 2f), paint)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val datas = mDatas ?: return
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = (child.layoutParams as RecyclerView.LayoutParams).viewLayoutPosition
            if (startsGroup(position)) {
                drawTitle(c, parent.paddingLeft, parent.width - parent.paddingRight, child.top, datas[position].getSuspensionTag())
            }
        }
    }

    /**
     * The pinned title always stays at the top, while the library pushes it up as the next group's
     * title reaches it.
     */
    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val datas = mDatas ?: return
        val first = parent.getChildAt(0) ?: return
        val position = (first.layoutParams as RecyclerView.LayoutParams).viewLayoutPosition
        val item = datas.getOrNull(position) ?: return
        if (!item.isShowSuspension()) return
        drawTitle(c, parent.paddingLeft, parent.width - parent.paddingRight, parent.paddingTop + titleHeight, item.getSuspensionTag())
    }
}
