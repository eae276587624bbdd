// Shim for the old support library (com.android.support:recyclerview-v7 is served, but its res cannot be linked by
// aapt v1 beside androidx): only the type the album library's shared helpers name (its list divider's base class),
// so those helpers load; the album screens' own lists are not run.
package android.support.v7.widget

/**
 * Not a ViewGroup here, unlike the library.
 */
open class RecyclerView {
    abstract class ItemDecoration
}
