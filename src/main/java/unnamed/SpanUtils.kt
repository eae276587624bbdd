package unnamed

import android.content.Context
import android.text.SpannableStringBuilder
import android.widget.TextView
import com.brasaza.gaia.core.utils.Span

object SpanUtils {
    /**
     * Span构造工具，基于Span DSL构造
     */

    /**
     * Span的拓展构造函数
     */
    fun buildSpannable(ctx: Context, init: Span.() -> Unit): SpannableStringBuilder =
        Span.Builder(Span(ctx).apply(init)).build()

    /**
     * Textview的拓展方法助手，可完成快速构造
     */
    fun TextView.setSpanText(init: Span.() -> Unit) {
        // Builds the spans with this TextView's own context.
        text = buildSpannable(this.context, init)
    }

    // Facades for callers that pass the receiver as the first argument.
    @JvmName("setSpanTextOf")
    fun setSpanText(textView: TextView, init: Span.() -> Unit) = textView.setSpanText(init)
}
