/*
 * Clickable span that runs the given callback on click and draws its text with no underline.
 */
package unnamed

import android.text.NoCopySpan
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class NoUnderlineClickableSpan(private var onClickAction: () -> Unit) : ClickableSpan(), NoCopySpan {
    override fun onClick(p0: View) {
        onClickAction()
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false
    }
}
