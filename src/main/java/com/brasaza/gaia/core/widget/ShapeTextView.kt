/*
 * A TextView that builds its own GradientDrawable background from styled attributes and switches
 * between a normal and a selected look. applyAttributes reads colours, stroke, dash and corner
 * radii once at construction. From then on, applyState repaints the same drawable and the text
 * colour from the stored fields. A touch down shows the selected look and an up or cancel restores
 * the normal one. The colour setters change the normal values and reapply the normal state, while
 * setSelection picks either state explicitly.
 */
package com.brasaza.gaia.core.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.TextView

import com.brasaza.gaia.R

class ShapeTextView : TextView {
    /**
     * For all colour fields, 0 means "not set": applyState skips or substitutes any colour equal
     * to 0.
     */
    private var solidColor: Int = 0
    private var strokeColor: Int = 0
    private var selectedSolidColor: Int = 0
    private var selectedStrokeColor: Int = 0
    private var strokeWidth: Int = 0
    private var shape: Int = 0
    private var selectedTextColor: Int = 0
    private var textColor: Int = 0
    internal var dashGap: Float = 0f
    internal var dashWidth: Float = 0f
    private lateinit var background: GradientDrawable

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        applyAttributes(context, attrs)
    }

    private fun applyAttributes(context: Context, attrs: AttributeSet) {
        val attributeArray =
            context.theme.obtainStyledAttributes(attrs, R.styleable.ShapeTextView, 0, 0)
        solidColor = attributeArray.getInteger(6, 0)
        strokeColor = attributeArray.getInteger(8, 0)
        selectedSolidColor =
            attributeArray.getInteger(7, 0)
        selectedStrokeColor =
            attributeArray.getInteger(9, 0)
        selectedTextColor =
            attributeArray.getInteger(11, 0)
        // This captures the colour already applied from XML, so it can be restored after a
        // selected text colour was shown.
        textColor = this.currentTextColor

        strokeWidth = attributeArray.getDimension(10, 0f).toInt()

        val cornerRadius =
            attributeArray.getDimension(4, 0f)

        val topLeftCornerRadius =
            attributeArray.getDimension(12, 0f)

        val topRightCornerRadius =
            attributeArray.getDimension(13, 0f)

        val bottomLeftCornerRadius =
            attributeArray.getDimension(0, 0f)

        val bottomRightCornerRadius =
            attributeArray.getDimension(1, 0f)

        dashGap = attributeArray.getDimension(2, 0f)
        dashWidth = attributeArray.getDimension(3, 0f)
        shape = attributeArray.getInt(5, 0)
        background = GradientDrawable()
        background.shape = shape

        // Corner radii apply only to rectangles. A non-zero cornerRadius wins; otherwise the
        // per-corner values fill GradientDrawable's x/y pairs in the order top-left, top-right,
        // bottom-right, bottom-left. For example, cornerRadius 0 and topLeft 8 give
        // [8,8,0,0,0,0,0,0].
        if (shape == GradientDrawable.RECTANGLE) {
            background.shape = GradientDrawable.RECTANGLE
            if (cornerRadius != 0.toFloat()) {
                background.cornerRadius = cornerRadius
            } else {
                background.cornerRadii = floatArrayOf(
                    topLeftCornerRadius,
                    topLeftCornerRadius,
                    topRightCornerRadius,
                    topRightCornerRadius,
                    bottomRightCornerRadius,
                    bottomRightCornerRadius,
                    bottomLeftCornerRadius,
                    bottomLeftCornerRadius
                )
            }
        }

        // Must run after background is created, because applyState uses the lateinit drawable.
        applyState(false)
        attributeArray.recycle()
    }

    fun setSelection(selection: Boolean) {
        applyState(selection)
    }

    fun setShapeSolidColor(solidColor: Int) {
        this.solidColor = solidColor
        applyState(false)
    }

    fun setShapeTextColor(textColor: Int) {
        this.textColor = textColor
        applyState(false)
    }

    fun setStrokeColor(strokeColor: Int) {
        this.strokeColor = strokeColor
        applyState(false)
    }

    @SuppressLint("ObsoleteSdkInt")
    private fun applyState(selection: Boolean) {
        if (selection) {
            if (selectedSolidColor != 0) {
                background.setColor(selectedSolidColor)
            }
            if (strokeWidth != 0 && selectedStrokeColor != 0) {
                // A dashed stroke is used only when dashGap is non-zero, and dashWidth is passed
                // as read.
                if (dashGap != 0f) {
                    background.setStroke(
                        strokeWidth,
                        selectedStrokeColor,
                        dashWidth,
                        dashGap
                    )
                } else {
                    background.setStroke(strokeWidth, selectedStrokeColor)
                }
            }

            if (selectedTextColor != 0) {
                this.setTextColor(selectedTextColor)
            }
        } else {
            if (solidColor != 0) {
                background.setColor(solidColor)
            } else {
                background.setColor(Color.TRANSPARENT)
            }
            if (strokeWidth != 0 && strokeColor != 0) {
                if (dashGap != 0f) {
                    background.setStroke(strokeWidth, strokeColor, dashWidth, dashGap)
                } else {
                    background.setStroke(strokeWidth, strokeColor)
                }
            } else {
                background.setStroke(0, 0)
            }
            // The stored text colour is restored only when a selected text colour exists, so
            // setShapeTextColor changes nothing visible while selectedTextColor is 0.
            if (selectedTextColor != 0) {
                this.setTextColor(textColor)
            }
        }

        // View.setBackground exists from API 16; on older versions the drawable is never attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(background)
        }

        this.postInvalidate()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Moves within the gesture leave the state as is. The super result is returned, so normal
        // click handling still runs.
        if (event.action == MotionEvent.ACTION_DOWN) {
            applyState(true)
        } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            applyState(false)
        }
        return super.onTouchEvent(event)
    }
}
