package unnamed

import android.content.Context
import android.text.SpannableStringBuilder
import android.widget.TextView
import com.brasaza.gaia.core.utils.Span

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
