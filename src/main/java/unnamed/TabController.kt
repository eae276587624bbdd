package unnamed

import com.google.android.material.tabs.TabLayout

/**
 * Fills a TabLayout that has no pager with plain text tabs and reports tab selection.
 */
class TabController(private val tabLayout: TabLayout) {

    /** Gets the position of each newly selected tab, also when set through [currentTab]. */
    var onTabSelectListener: ((Int) -> Unit)? = null

    var currentTab: Int
        get() = tabLayout.selectedTabPosition
        set(value) {
            tabLayout.getTabAt(value)?.select()
        }

    init {
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let { onTabSelectListener?.invoke(it.position) }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
    }

    /** Replaces all tabs with one per title and selects [selectedIndex]. */
    fun setTabs(titles: List<String>, selectedIndex: Int) {
        tabLayout.removeAllTabs()
        titles.forEachIndexed { index, title ->
            tabLayout.addTab(tabLayout.newTab().setText(title), index == selectedIndex)
        }
    }
}
