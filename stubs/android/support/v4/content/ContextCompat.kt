// Shim for the old support library (com.android.support:support-compat is served, but its res cannot be linked by
// aapt v1 beside androidx core): only the member the album library's request builders call, mapped to androidx.
package android.support.v4.content

import android.content.Context

object ContextCompat {
    @JvmStatic
    fun getColor(context: Context, id: Int): Int = androidx.core.content.ContextCompat.getColor(context, id)
}
