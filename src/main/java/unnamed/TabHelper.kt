package unnamed

import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/**
 * Binds a TabLayout to a ViewPager2 (TabLayoutMediator) with a list of titles, renames single
 * tabs and reports tab selection.
 */
class TabHelper(private val tabLayout: TabLayout, private val viewPager: ViewPager2) {

    private var titles: List<String> = emptyList()
    private var mediator: TabLayoutMediator? = null
    private var onTabSelected: ((Int) -> Unit)? = null

    init {
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let { onTabSelected?.invoke(it.position) }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
    }

    /**
     * Attaches the pager with one tab per title; the pager adapter must be set before. A second
     * call replaces the earlier binding. Every tab's page stays attached, as the screens build their
     * pages once and reload them all.
     */
    fun setTabs(titles: List<String>, selectedIndex: Int = 0) {
        this.titles = titles.toList()
        viewPager.offscreenPageLimit = titles.size.coerceAtLeast(1)
        mediator?.detach()
        mediator = TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = this.titles.getOrNull(position) ?: ""
        }.also { it.attach() }
        if (selectedIndex in 0 until tabLayout.tabCount && selectedIndex != viewPager.currentItem) {
            viewPager.setCurrentItem(selectedIndex, false)
        }
    }

    /** Renames the tab at [index]; an index without a tab is ignored. */
    fun setTabTitle(title: String, index: Int) {
        tabLayout.getTabAt(index)?.text = title
    }

    /** [listener] gets the position of each newly selected tab. */
    fun setOnTabSelectedListener(listener: (Int) -> Unit) {
        onTabSelected = listener
    }
}
