/*
 * Shows the vehicles linked to a searched person, lets the user open a vehicle's detail screen or
 * unbind it, and reports the list's scroll offset to a host. A search goes through searchVehicles
 * to SearchInfoVM. Its personVehicleList state is observed in initView and drawn by showVehicles,
 * which switches between the list and an empty view. An unbind is confirmed in a warning dialog
 * and sent to the view model. On success the fragment calls the reloadCallback its owner set,
 * rather than refreshing itself. Several methods call requireView(), so searches and setup must
 * run after the view exists.
 */
package com.brasaza.gaia.search_info.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brasaza.gaia.R
import com.brasaza.gaia.core.extension.KWarningAlertDialog
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.search_info.activity.SearchVehicleDetailActivity
import com.brasaza.gaia.search_info.adapter.SearchPersonVehicleListAdapter
import com.brasaza.gaia.search_info.model.SearchPersonVehicleModel
import com.brasaza.gaia.search_info.viewmodel.SearchInfoVM
import unnamed.AnalyticsTracker
import unnamed.BaseFragment
import unnamed.CountListenerRegistry
import org.koin.androidx.viewmodel.ext.android.getViewModel
import unnamed.ToastHelper.show as showToast

class SearchPersonTabVehicleFragment : BaseFragment(),
    CountListenerRegistry {

    /**
     * Fetched lazily through Koin on first use, so it is only resolved once the fragment is
     * attached.
     */
    private val viewModel: SearchInfoVM by lazy { getViewModel(clazz = SearchInfoVM::class) }

    /**
     * Receives the top offset of the first visible list child; the owner supplies it through
     * setListener.
     */
    var scrollListener: ((Int) -> Unit)? = null
        private set

    private val adapter: SearchPersonVehicleListAdapter by lazy { SearchPersonVehicleListAdapter() }

    override fun setListener(block: ((Int) -> Unit)?) {
        scrollListener = block
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_person_tab_vehicle, container, false)
    }

    override fun initArguments() {
        super.initArguments()
        // Positions come from the click callback and index adapter.data directly, so they assume
        // the data has not changed between binding and the click.
        adapter.setOnItemChildClickListener { _, view, pos ->
            when (view.id) {
                R.id.btn_push_detail -> openVehicleDetail(adapter.data[pos] as SearchPersonVehicleModel?)
                R.id.btn_un_bind_vehicle -> {
                    // The analytics event below fires when the dialog opens, so a tap is tracked
                    // whether the user then confirms or cancels.
                    KWarningAlertDialog.showInFragment(this) {
                        title = "确定解绑车辆吗？"
                        message = ("解绑后，此人车关系将会被删除，该客户详情中的车辆信息中将看不见车辆。用户也无法在示例APP上看到该车辆，你确定要解绑吗?")
                        warningMessage = ("*解绑后无法恢复，请确保该车辆和客户已无任何关系。")
                        negativeText = "取消"
                        positiveText = "确定"
                    }
                        ?.onNegativeButtonClick {
                            it.dismiss()
                            AnalyticsTracker.track(
                                "workbench_search",
                                "customer_details_page",
                                "popup_cancel"
                            )
                        }
                        ?.onPositiveButtonClick {
                            it.dismiss()
                            // Only the org-level relation id is sent; the outcome arrives through
                            // the unbindVehicle observer in initView, not here.
                            viewModel.unbindVehicle((adapter.data[pos] as SearchPersonVehicleModel).cusVclOrgId)
                            AnalyticsTracker.track(
                                "workbench_search",
                                "customer_details_page",
                                "popup_confirm"
                            )
                        }
                    AnalyticsTracker.track("workbench_search", "customer_details_page", "chick_button")
                }
                else -> {

                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.recycler_view).apply {
            this.adapter = this@SearchPersonTabVehicleFragment.adapter
        }
        // Reports the top offset of the first visible child (0 when the list is empty)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Both callbacks compute the same value, so the listener hears it on every scroll
                // delta and again on each state change, such as when a fling stops.
                val firstChild = if (recyclerView.childCount != 0) {
                    recyclerView.getChildAt(0)
                } else {
                    null
                }
                val t = if (firstChild?.top == null) {
                    0
                } else {
                    firstChild.top
                }
                scrollListener?.invoke(t)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val firstChild = if (recyclerView.childCount != 0) {
                    recyclerView.getChildAt(0)
                } else {
                    null
                }
                val t = if (firstChild?.top == null) {
                    0
                } else {
                    firstChild.top
                }
                scrollListener?.invoke(t)
            }
        })
    }

    override fun initView() {
        super.initView()
        // Each state handler pairs with the progress dialog: Loading shows it, and Loaded or
        // LoadError dismisses it, so a stream stuck in Loading leaves it on screen.
        observe(viewModel.personVehicleList) {
            if (it is LoadState.Loading) {
                showProgressDialog()
            }
            if (it is LoadState.Loaded) {
                dismissProgressDialog()
                showVehicles(it.data<List<SearchPersonVehicleModel>>())
            }
            if (it is LoadState.LoadError) {
                dismissProgressDialog()
                showToast(it.exception?.message)
            }
        }
        observe(viewModel.unbindVehicle) {
            if (it is LoadState.Loading) {
                showProgressDialog()
            }
            if (it is LoadState.Loaded) {
                dismissProgressDialog()
                // Nothing reloads the list if no callback was set, so the unbound vehicle stays
                // visible until the next search.
                reloadCallback?.invoke()
            }
            if (it is LoadState.LoadError) {
                dismissProgressDialog()
                showToast(it.exception?.message)
            }
        }
    }

    private var reloadCallback: (() -> Unit)? = null

    private fun showVehicles(models: List<SearchPersonVehicleModel>?) {
        // Null and an empty list are treated alike, for example searchVehicles("") ends here with
        // the empty view shown and the list hidden.
        val isEmpty = models.isNullOrEmpty()
        requireView().findViewById<View>(R.id.view_search_empty).visibility = if (isEmpty) {
            View.VISIBLE
        } else {
            View.GONE
        }
        requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = if (isEmpty) {
            View.GONE
        } else {
            View.VISIBLE
        }
        // The models are handed to the adapter even when empty or null, which clears any earlier
        // results.
        adapter.setNewData(models)
    }

    fun searchVehicles(keyword: String?) {
        // A null or blank keyword skips the request and resets the screen to its empty state
        // locally.
        if (!keyword.isNullOrEmpty()) {
            viewModel.getPersonVehicleList(keyword)
        } else {
            showVehicles(null)
        }
    }

    fun setReloadCallback(block: (() -> Unit)?) {
        reloadCallback = block
    }

    private fun openVehicleDetail(model: SearchPersonVehicleModel?) {
        val bundle = Bundle()
        // A null model stores null ids, so the detail screen receives the keys without values.
        bundle.putString("KEY_OF_VEHICLE_ID", model?.vehicleId)
        bundle.putString("KEY_OF_VEHICLE_ORG_ID", model?.cusVclOrgId)
        val intent =
            Intent(activity, SearchVehicleDetailActivity::class.java)
        // The ids travel nested in one bundle under KEY_OF_PARA_BUNDLE, so the detail activity
        // must read that bundle first.
        intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
        activity?.startActivity(intent)
    }

    /**
     * Only delegates to the base class; no extra teardown is done for the adapter or the
     * callbacks.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
