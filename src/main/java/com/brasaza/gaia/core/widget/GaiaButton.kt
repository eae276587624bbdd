/*
 * A text view that acts as a button: it builds its rounded background and its text colors from
 * styled attributes, and can draw a spinning progress ring beside its text. Construction reads
 * btnType to pick a preset style, then reads colors, radius and border over that style into the
 * shape of defaultBtnModel before building the drawable. createColorStateList maps colors to
 * pressed or selected states depending on useSelectedState, so that flag is read before any list
 * is built. While showProgressBar is true, onDraw draws one frame, moves the arc and re-posts
 * itself every 30 ms.
 */
package com.brasaza.gaia.core.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import androidx.annotation.Keep
import com.brasaza.gaia.R

class GaiaButton(context: Context, attrs: AttributeSet) : TextView(context, attrs) {

    /**
     * Fallback fill for the normal state, used whenever a normal color is null.
     */
    private val defaultColor: Int = Color.parseColor("#3474F7")

    /**
     * Turning this on starts the redraw loop in onDraw, and turning it off ends it, because onDraw
     * re-posts only while the flag is true.
     */
    var showProgressBar: Boolean = false
        set(value) {
            field = value
            invalidate()
        }
    /**
     * A 16dp gap, truncated to whole pixels, between the text's right edge and the ring's left
     * edge.
     */
    private val gap = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 16f,
        context.resources.displayMetrics
    )
        .toInt()

    /**
     * Replaced in init by the normal text color.
     */
    private var trackColor: Int = Color.WHITE
    private var arcColor: Int = defaultColor
    /**
     * Reused on every frame so onDraw allocates no rectangle.
     */
    private val arcRect = RectF()
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (canvas != null && showProgressBar) {
            // The ring radius is three quarters of the text size, e.g. 48px text gives a 36px
            // radius.
            val size = 3 * textSize / 4

            // With width 600, text 200px wide, size 36 and gap 48, the center is 300 + 100 + 36 +
            // 48 = 484, so the ring's left edge is 48px past the end of the centered text.
            val circleCenterX =
                width / 2 + paint.measureText(text.toString()) / 2 + size + gap
            val circleCenterY = height / 2.0f

            // The full track circle is drawn first so that the arc is painted on top of it.
            mPaint.color = trackColor
            //绘制道轨
            canvas.drawCircle(circleCenterX, circleCenterY, size, mPaint)

            val left = circleCenterX - size
            val top = circleCenterY - size
            val right = circleCenterX + size
            val bottom = circleCenterY + size
            arcRect.set(left, top, right, bottom)

            mPaint.color = arcColor
            canvas.drawArc(arcRect, startAngle, sweepAngle, false, mPaint)

            // Each frame turns the 60-degree arc by 15 degrees; once the angle passes 360 it
            // restarts at 0.
            startAngle += 15
            if (startAngle > 360) {

                startAngle = 0F
            }
            // Schedules the next frame, which calls onDraw again and continues the animation.
            postInvalidateDelayed(30)
        }
    }

    /**
     * Created on the first draw; the stroke style makes drawCircle and drawArc outline a 2dp line
     * instead of filling.
     */
    private val mPaint: Paint by lazy {
        Paint().apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            isAntiAlias = true
            strokeWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 2f,
                context.resources.displayMetrics
            ).toInt().toFloat()

        }
    }
    private var startAngle = 0F
    private var sweepAngle = 60F

    /**
     * Its shape is mutated in init and again by setStrokeColors, so a later stroke change keeps
     * the fill and radius set at construction; the default radius is 20dp.
     */
    private val defaultBtnModel by lazy {

        BtnModel(
            shape = ShapeModel(
                normalColor = defaultColor,
                radius = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 20f,
                    context.resources.displayMetrics
                ).toInt().toFloat()
            ),
            normalTextColor = Color.WHITE,
            pressTextColor = Color.WHITE,
            disabledTextColor = Color.WHITE
        )
    }
    /**
     * When true, the press color follows the selected state instead of the pressed state.
     */
    private var useSelectedState = false

    init {

        isClickable = true
        gravity = Gravity.CENTER
        // This first pass reads only btnType, which picks the preset style for the second pass.
        var typeArray = context.obtainStyledAttributes(attrs, R.styleable.GaiaButton)
        val type = typeArray.getInt(R.styleable.GaiaButton_btnType, 0)
        typeArray.recycle()
        val styleId = when (type) {
            1 -> R.style.GaiaBtn_Btn2
            2 -> R.style.GaiaBtn_Btn3
            // Type 3 passes 0 as the default style, so only layout and theme values apply.
            3 -> 0
            4 -> R.style.GaiaBtn_Small1Gray
            5 -> R.style.GaiaBtn_Small1Blue
            else -> R.style.GaiaBtn_Btn1
        }
        // Values from the chosen style serve as defaults beneath the layout's own attributes.
        typeArray = context.obtainStyledAttributes(attrs, R.styleable.GaiaButton, 0, styleId)
        useSelectedState = typeArray.getBoolean(R.styleable.GaiaButton_selectable, false)

        val shapeModel = defaultBtnModel.shape
        // A result of 0 counts as unset, so a fully transparent color keeps the model's default.
        val normalColor = typeArray.getColor(R.styleable.GaiaButton_normalColor, 0)
        val pressColor = typeArray.getColor(R.styleable.GaiaButton_pressColor, 0)
        val disabledColor = typeArray.getColor(R.styleable.GaiaButton_disabledColor, 0)
        if (normalColor != 0) {
            shapeModel.normalColor = normalColor
        }
        if (pressColor != 0) {
            shapeModel.pressColor = pressColor
        }
        if (disabledColor != 0) {
            shapeModel.disabledColor = disabledColor
        }
        // -1 marks a missing radius, which keeps the 20dp default.
        val radius = typeArray.getDimension(R.styleable.GaiaButton_btnRadius, -1f)
        if (radius != -1f) {
            shapeModel.radius = radius
        }
        // Border colors are read only when a positive width is given; the width is truncated to
        // whole pixels.
        val strokeWidth = typeArray.getDimension(R.styleable.GaiaButton_borderWidth, 0f)
        if (strokeWidth > 0f) {
            shapeModel.strokeWith = strokeWidth.toInt()
            val nColor = typeArray.getColor(R.styleable.GaiaButton_borderNormalColor, 0)
            // The progress arc uses the border's normal color.
            arcColor = nColor
            val pColor = typeArray.getColor(R.styleable.GaiaButton_borderPressColor, 0)
            val dColor = typeArray.getColor(R.styleable.GaiaButton_borderDisabledColor, 0)
            if (nColor != 0) {
                shapeModel.strokeNormalColor = nColor
            }
            if (pColor != 0) {
                shapeModel.strokePressColor = pColor
            }
            if (dColor != 0) {
                shapeModel.strokeDisabledColor = dColor
            }
        }
        background = createDrawable(shapeModel)
        val normalTextColor = typeArray.getColor(R.styleable.GaiaButton_normalTextColor, Color.WHITE)
        // the progress track uses the normal text color
        trackColor = normalTextColor
        val pressTextColor = typeArray.getColor(R.styleable.GaiaButton_pressTextColor, Color.WHITE)
        val disabledTextColor = typeArray.getColor(R.styleable.GaiaButton_disabledTextColor, Color.WHITE)
        val textColorStateList = createColorStateList(normalTextColor, pressTextColor, disabledTextColor)
        setTextColor(textColorStateList)
        setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            typeArray.getDimension(
                R.styleable.GaiaButton_btnTextSize,
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 16f,
                    context.resources.displayMetrics
                )
            )
        )
        // Recycles the second array; the first was recycled after btnType was read.
        typeArray.recycle()
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
    }

    /**
     * The press color defaults to the normal one; the disabled stroke color is left unchanged.
     */
    fun setStrokeColors(strokeNormalColor: Int, strokePressColor: Int = strokeNormalColor) {
        defaultBtnModel.shape.strokeNormalColor = strokeNormalColor
        defaultBtnModel.shape.strokePressColor = strokePressColor
        background = createDrawable(defaultBtnModel.shape)
    }

    /**
     * ColorStateList returns the first matching entry. Without selection: pressed+enabled gives
     * press, disabled gives disabled, anything else gives normal. With selection: enabled+selected
     * gives press, unselected gives disabled, and selected but disabled falls through to normal. A
     * null color drops its entry.
     */
    private fun createColorStateList(normalColor: Int?, pressColor: Int?, disabledColor: Int?): ColorStateList {
        val states = mutableListOf<IntArray>()
        val colors = mutableListOf<Int>()
        pressColor?.let {

            val state = if (useSelectedState) intArrayOf(android.R.attr.state_enabled, android.R.attr.state_selected)
            else intArrayOf(android.R.attr.state_pressed, android.R.attr.state_enabled)
            states.add(state)
            colors.add(it)
        }
        disabledColor?.let {
            val state = if (useSelectedState) intArrayOf(-android.R.attr.state_selected)
            else intArrayOf(-android.R.attr.state_enabled)
            states.add(state)
            colors.add(it)
        }
        // The empty set matches every state, so it must stay last.
        states.add(intArrayOf())
        colors.add(normalColor ?: defaultColor)
        return ColorStateList(states.toTypedArray(), colors.toIntArray())
    }


    private fun createDrawable(model: ShapeModel): GradientDrawable {
        val drawable = GradientDrawable()
        model.radius?.let {
            drawable.cornerRadius = it
        }
        // A stroke is added only for a positive width; its colors follow the same state rules as
        // the fill.
        if ((model.strokeWith ?: 0) > 0) {
            val csl = createColorStateList(model.strokeNormalColor, model.strokePressColor, model.strokeDisabledColor)
            drawable.setStroke(model.strokeWith!!, csl)
        }

        val normalColor = model.normalColor ?: defaultColor
        // Missing press and disabled fills default to white, unlike the normal fill.
        val pressColor = model.pressColor ?: Color.WHITE
        val disabled = model.disabledColor ?: Color.WHITE
        val colors = createColorStateList(normalColor, pressColor, disabled)
        drawable.setColor(colors)
        return drawable
    }

    @Keep
    data class BtnModel(
        var shape: ShapeModel,
        var normalTextColor: Int,
        var pressTextColor: Int,
        var disabledTextColor: Int,
        var btnTextSize: Float = 16f
    )

    /**
     * Null fields mean unset; createDrawable and createColorStateList substitute defaults for
     * them.
     */
    @Keep
    data class ShapeModel(
        var radius: Float? = null,
        var normalColor: Int? = null,
        var pressColor: Int? = null,
        var disabledColor: Int? = null,
        var strokeWith: Int? = null,
        var strokeNormalColor: Int? = null,
        var strokePressColor: Int? = null,
        var strokeDisabledColor: Int? = null
    )
}
