/*
 * Shows a vehicle's terminal and service entries in a two-column grid, loaded through
 * SearchInfoVM. showVehicleDetail starts the fetch, and the observer from initView passes the
 * loaded result to populateList. populateList builds a flat list of titles, entries or empty
 * placeholders, and keeps each service's full subsidy group in subsidyListModel. Clicking an item
 * of itemType 3 looks up the group at the same index and shows it in a list dialog. Scrolling
 * reports the top offset of the first attached child to the listener given through setListener.
 */
package com.brasaza.gaia.search_info.fragment

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brasaza.gaia.R
import com.brasaza.gaia.core.extension.KListDialogExt
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.search_info.adapter.SearchVehicleKlcServiceAdapter
import com.brasaza.gaia.search_info.adapter.SearchVehicleSubsidyAlertAdapter
import com.brasaza.gaia.search_info.model.SearchVehicleDetailModel
import com.brasaza.gaia.search_info.model.SearchVehicleKlcServiceEmpty
import com.brasaza.gaia.search_info.model.SearchVehicleKlcServiceList
import com.brasaza.gaia.search_info.model.SearchVehicleKlcServiceTitle
import com.brasaza.gaia.search_info.model.SearchVehicleSubsidy
import com.brasaza.gaia.search_info.viewmodel.SearchInfoVM

import kotlinx.android.synthetic.main.fragment_search_vehicle_tab_klc_server.*

import unnamed.AlternatingColumnSpacingDecoration
import unnamed.BaseFragment
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.CountListenerRegistry
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.entity.itemType
import unnamed.ToastHelper
import unnamed.getViewModel

class SearchVehicleTabKlcServerFragment : BaseFragment(), CountListenerRegistry {

    private val viewModel by lazy {
        getViewModel(SearchInfoVM::class, null, null)
    }

    private val adapter by lazy {
        SearchVehicleKlcServiceAdapter()
    }

    /**
     * Group i is the one whose first element was the i-th entry added after the second title in
     * populateList; null until a non-empty service list has been shown.
     */
    private var subsidyListModel: ArrayList<List<SearchVehicleSubsidy>>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search_vehicle_tab_klc_server, container, false)
    }

    override fun initArguments() {
        super.initArguments()
        // Only items of itemType 3 react to a click; the dialog needs a non-null context, so
        // clicks after detaching are ignored.
        adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener{
            override fun onItemClick(baseAdapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, i: Int) {
                if (context == null) return
                val data = adapter.data[i] as MultiItemEntity
                if (data.itemType == 3) {
                    // position among the service items matches the index of its subsidy group
                    val index = adapter.data.filter { it.itemType == data.itemType }.indexOf(data)
                    // Covers both a null model and a position past the stored groups, e.g. three
                    // type 3 items but two groups makes index 2 return without a dialog.
                    if (index < 0 || index >= (subsidyListModel?.size ?: 0)) return
                    val subsidyList = subsidyListModel!![index]

                    // The dialog gets a new list holding the same entries, not the stored group
                    // itself.
                    val dataList = ArrayList(subsidyList)
                    val dataAdapter = SearchVehicleSubsidyAlertAdapter()
                    KListDialogExt.createAndShow(context!!, dataAdapter) {
                        // The title comes from the group's first entry and falls back to an empty
                        // string when that entry or its serviceName is missing.
                        title = subsidyList.firstOrNull()?.serviceName ?: ""
                        items = dataList
                        positiveText = "确定"
                    }
                }
            }

        })
        recycler_view.adapter = this.adapter
        recycler_view.addItemDecoration(
            AlternatingColumnSpacingDecoration(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, context!!.resources.displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, context!!.resources.displayMetrics).toInt()
            )
        )
        val glm = GridLayoutManager(context, 2)
        glm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup(){
            override fun getSpanSize(position: Int): Int {
                if (adapter.data.size <= 0) return 2
                // Type 3 items take one of the two spans, so they sit two per row; titles,
                // placeholders and other items fill the whole row.
                return if (adapter.data[position]!!.itemType == 3) 1 else 2
            }
        }
        recycler_view.layoutManager = glm
        recycler_view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The top is taken from the first attached child, or 0 when none is attached, and
                // is sent on every scroll step and on every state change.
                val top = if (recyclerView.childCount == 0) 0 else recyclerView.getChildAt(0).top
                this@SearchVehicleTabKlcServerFragment.listener?.invoke(top)
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val top = if (recyclerView.childCount == 0) 0 else recyclerView.getChildAt(0).top
                this@SearchVehicleTabKlcServerFragment.listener?.invoke(top)
            }
        })
    }

    override fun initView() {
        super.initView()

        // Loading shows the progress dialog; Loaded and LoadError both dismiss it before filling
        // the list or showing the exception message.
        observe(viewModel.klcServiceList) {
            if (it is LoadState.Loading) {
                showProgressDialog()
            }
            if (it is LoadState.Loaded) {
                dismissProgressDialog()
                populateList(it.data())
            }
            if (it is LoadState.LoadError) {
                dismissProgressDialog()
                ToastHelper.show(it.exception?.message)
            }
        }
    }

    private fun populateList(model: SearchVehicleKlcServiceList?) {
        val dataList = ArrayList<MultiItemEntity>()

        dataList.add(SearchVehicleKlcServiceTitle("凯励程硬件"))
        // A null model and an empty terminal list both give one empty placeholder under the first
        // title.
        if (model?.terminalList.isNullOrEmpty()) {
            dataList.add(SearchVehicleKlcServiceEmpty())
        } else {
            dataList.addAll(model?.terminalList!!)
        }

        dataList.add(SearchVehicleKlcServiceTitle("凯励程服务"))
        val equityList = ArrayList<SearchVehicleSubsidy>()
        val subsidyList = ArrayList<List<SearchVehicleSubsidy>>()
        // Each group shows only its first entry; empty groups are left out of both lists so that
        // their indices stay aligned.
        model?.equityList?.forEach {
            val subsidy = it.firstOrNull()
            if (subsidy != null) {
                equityList.add(subsidy)
                subsidyList.add(it)
            }
        }
        if (equityList.isEmpty()) {
            dataList.add(SearchVehicleKlcServiceEmpty())
        } else {
            dataList.addAll(equityList)
            // When no group has entries, this assignment is skipped and the field keeps its
            // earlier value.
            subsidyListModel = subsidyList
        }

        // Replaces all rows, so the result always starts with the two titles, each followed by
        // entries or a placeholder.
        adapter.setNewData(dataList)
    }

    /**
     * A null model or an empty vehicleId shows both sections as placeholders without a request;
     * otherwise the result arrives through the observer set up in initView.
     */
    fun showVehicleDetail(detailModel: SearchVehicleDetailModel?) {
        val vehicleId = detailModel?.vehicleId
        if (vehicleId.isNullOrEmpty()) {
            populateList(null)
            return
        }
        viewModel.getKlcServiceList(vehicleId)
    }

    /**
     * Receives the scroll offset; it can only be changed through setListener.
     */
    var listener: ((Int) -> Unit)? = null
        private set

    override fun setListener(listener: ((Int) -> Unit)?) {
        this.listener = listener
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
