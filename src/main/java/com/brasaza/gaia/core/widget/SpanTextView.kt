/*
 * A TextView subclass inflated from XML attributes; its instance-state save passes straight
 * through to TextView and adds no state of its own.
 */
package com.brasaza.gaia.core.widget

import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet
import android.widget.TextView

class SpanTextView(
    context: Context,
    attrs: AttributeSet
) : TextView(context, attrs) {

    override fun onSaveInstanceState(): Parcelable? {
        return super.onSaveInstanceState()
    }

}
