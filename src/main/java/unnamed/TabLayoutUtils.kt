/*
 * Sets a TabLayout's minimum scrollable tab width to an equal share of the screen width by writing
 * a private field through reflection.
 */
package unnamed

import com.google.android.material.tabs.TabLayout

object TabLayoutUtils {
    fun TabLayout.setTabMinWidth(tabs: Int) {
        // Zero or negative tab counts return early, which avoids dividing by zero.
        if (tabs <= 0) return
        val tabWidth = resources.displayMetrics.widthPixels / tabs
        try {
            val field = TabLayout::class.java.getDeclaredField("scrollableTabMinWidth")
            field.isAccessible = true
            // For example, a 1080 px wide screen with 4 tabs gives 270. Reflection failures are
            // only printed and leave the width unchanged.
            field[this] = tabWidth
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
    }

    // Facades for callers that pass the receiver as the first argument.
    @JvmName("setTabMinWidthOf")
    fun setTabMinWidth(tabLayout: TabLayout, tabs: Int) = tabLayout.setTabMinWidth(tabs)
}
