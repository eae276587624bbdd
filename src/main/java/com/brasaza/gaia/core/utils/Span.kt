/*
 * Wraps a SpannableStringBuilder: append records where its text starts, and each style call spans
 * from there to the current end. After append("a") then appendLine("bc"), a style covers "bc" and
 * its newline, not "a". Builder.build copies the text, so later appends do not change a built
 * result.
 */
package com.brasaza.gaia.core.utils

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan

/**
 * Span DSL: each style call applies to the text appended just before it.
 */
class Span(val context: Context) {

    private val builder = SpannableStringBuilder()
    private var lastStart = 0

    fun append(content: CharSequence?) {
        lastStart = builder.length
        builder.append(content ?: "")
    }

    fun appendLine(content: CharSequence?) {
        append(content)
        builder.append("\n")
    }

    fun setForegroundColor(color: Int) {
        builder.setSpan(ForegroundColorSpan(color), lastStart, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /** size in dp when dip is true, in px otherwise. */
    fun setSize(size: Int, dip: Boolean) {
        builder.setSpan(AbsoluteSizeSpan(size, dip), lastStart, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    class Builder(private val span: Span) {
        fun build(): SpannableStringBuilder = SpannableStringBuilder(span.builder)
    }
}
