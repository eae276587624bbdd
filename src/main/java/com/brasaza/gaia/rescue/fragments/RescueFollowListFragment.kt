/*
 * Shows a follow-up list in a RecyclerView backed by a lazily created adapter, with both
 * pull-to-refresh and load-more turned off. The list therefore only shows what is put into the
 * adapter. Setup runs in initArguments and goes through requireView(), so that hook must run after
 * onCreateView has returned the layout.
 */
package com.brasaza.gaia.rescue.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brasaza.gaia.R
import com.brasaza.gaia.rescue.adapter.RescueFollowListAdapter
import unnamed.BaseFragment

class RescueFollowListFragment : BaseFragment() {

    /**
     * Created on first use in initArguments and kept for the fragment's lifetime, so it outlives
     * any recreated view.
     */
    private val adapter by lazy { RescueFollowListAdapter() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_rescue_follow_list, container, false)

    override fun initArguments() {
        super.initArguments()

        requireView().findViewById<RecyclerView>(R.id.recycler_view)
            .setAdapter(adapter)

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
            .setEnabled(false)

        // Load-more is disabled on the adapter as well as refresh on the layout, so scrolling to
        // the end triggers no further loading.
        adapter.setEnableLoadMore(false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
