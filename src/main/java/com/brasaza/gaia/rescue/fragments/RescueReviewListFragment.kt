/*
 * Shows one clue's audit records, or an empty view when the clue has none. After the view exists,
 * the host passes in detail data through bindClueDetail. The list is never paged.
 */
package com.brasaza.gaia.rescue.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brasaza.gaia.R
import com.brasaza.gaia.rescue.adapter.RescueReviewListAdapter
import com.brasaza.gaia.rescue.model.RescueClueDetail
import unnamed.BaseFragment

class RescueReviewListFragment : BaseFragment() {
    private val adapter by lazy {
        RescueReviewListAdapter()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_rescue_review_list, container, false)
    }

    override fun initArguments() {
        super.initArguments()

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.adapter = adapter
        // All records arrive in one batch through bindClueDetail, so load-more stays off.
        adapter.setHasMore(false)
    }

    /**
     * Needs the view to exist, because requireView() throws otherwise. A null or empty auditRecord
     * hides the list and shows view_empty, and a later call with records switches the two back.
     */
    fun bindClueDetail(clueData: RescueClueDetail, collisionId: String){

        val auditRecord = clueData.auditRecord

        if (auditRecord.isNullOrEmpty()){
            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
            requireView().findViewById<View>(R.id.view_empty).visibility = View.VISIBLE
        }
        else{
            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.view_empty).visibility = View.GONE
            adapter.setNewData(clueData.auditRecord)
        }


    }


}
