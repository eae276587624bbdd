/*
 * Appends the value text and sets it to the given size, then appends a space and the unit at size
 * 12. The unit is read from the shared reference at invoke time.
 */
package com.brasaza.gaia.search_info.adapter

import com.brasaza.gaia.core.utils.Span

import kotlin.jvm.internal.Ref

/**
 * 优惠券文本样式构建器
 */
internal class CouponTextSpanner(
    private val text: String,
    private val size:Int,
    private val unit: Ref.ObjectRef<String>
) : (Span) -> Unit {
    override fun invoke(span: Span) {
        span.append(text)
        span.setSize(size, true)
        span.append(" ${unit.element}")
        span.setSize(12, true)
    }
}
