/*
 * Shows two code-entry fragments as tabbed pages in a ViewPager2 under a fixed toolbar title. The
 * `fragments` list supplies the pages to a FragmentStateAdapter, and `tabMediator` links the
 * TabLayout to the same pager. Swiping is switched off, so a tab tap is the only way to change
 * page. The titles in `tabTitles` match the pages by index.
 */
package com.brasaza.gaia.qrcode.activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.qrcode.fragment.QRCodeCheckInputFragment
import com.brasaza.gaia.qrcode.fragment.QRCodeCouponInputFragment
import unnamed.BaseFragment
import unnamed.TabHelper
import androidx.viewpager2.adapter.FragmentStateAdapter

class QRCodeInputActivity : BaseActivity() {

    override val layoutId: Int = R.layout.activity_input_coupon_code

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the title is already in place when the base class's
        // onCreate runs.
        toolbarConfig.title = "二维码核销"
        super.onCreate(savedInstanceState)
    }

    override fun initView() {
        super.initView()
        disableRefreshLayout()

        val viewPager: ViewPager2 = findViewById(R.id.view_pager)
        // Swiping between pages is disabled, so only the tabs switch pages.
        viewPager.isUserInputEnabled = false
        viewPager.adapter = object : FragmentStateAdapter(this@QRCodeInputActivity) {
            override fun getItemCount(): Int = fragments.size
            // Returns the fragment instances created once in `fragments`, each reused for its
            // position.
            override fun createFragment(position: Int): Fragment = fragments[position] as Fragment
        }

        // First use of the lazy `tabMediator`, which looks up the tab and pager views. This must
        // run after the layout is inflated. Titles are applied in order: index 0 belongs to the
        // first fragment and index 1 to the second.
        tabMediator.setTabs(tabTitles.asList())

    }







    private val tabTitles = arrayOf("优惠券券码", "银杉权益核销码")

    private val fragments: List<BaseFragment> =
        listOf(QRCodeCouponInputFragment(), QRCodeCheckInputFragment())

    private val tabMediator: TabHelper by lazy {
        TabHelper(findViewById<TabLayout>(R.id.tab_layout), findViewById<ViewPager2>(R.id.view_pager))
    }

}
