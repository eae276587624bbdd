// Shim for the old support library (com.android.support:appcompat-v7 is served, but its res cannot be linked by
// aapt v1 beside androidx): only the type the album picker screen names, so that screen's class loads when a
// request names it; the picker screen itself is not run.
package android.support.v7.widget

open class PopupMenu {
    /**
     * Empty here; the library's interface declares onMenuItemClick.
     */
    interface OnMenuItemClickListener
}
