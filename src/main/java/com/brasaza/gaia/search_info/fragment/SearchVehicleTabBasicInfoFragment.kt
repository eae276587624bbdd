/*
 * Shows a vehicle's maintenance entry and its linked customers in one list, and lets the user edit
 * the maintenance, open a customer's detail page, or unbind the vehicle. The host calls
 * loadVehicle. A non-empty vehicleId starts a view-model fetch, and its Loaded state feeds
 * bindMaintainInfo, which rebuilds the adapter data. Unbinding passes through a confirmation
 * dialog to the view model, and a successful result reaches loadCallback as true. Scrolling
 * reports the first visible row's top offset to the listener given to setListener.
 */
package com.brasaza.gaia.search_info.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.brasaza.gaia.R
import com.brasaza.gaia.core.extension.KWarningAlertDialog
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.search_info.activity.SearchPersonDetailActivity
import com.brasaza.gaia.search_info.activity.SearchVehicleEditMaintainInfoActivity
import com.brasaza.gaia.search_info.adapter.SearchVehicleBasicInfoAdapter
import com.brasaza.gaia.search_info.model.SearchVehicleDetailModel
import com.brasaza.gaia.search_info.model.SearchVehiclePerson
import com.brasaza.gaia.search_info.model.SearchVehiclePersonAndMaintain
import com.brasaza.gaia.search_info.viewmodel.SearchInfoVM
import kotlinx.android.synthetic.main.fragment_search_vehicle_tab_basic_info.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.AnalyticsTracker
import unnamed.BaseFragment
import unnamed.CountListenerRegistry
import unnamed.ToastHelper
import unnamed.VehicleDetailHelper

class SearchVehicleTabBasicInfoFragment : BaseFragment(), CountListenerRegistry {

    private val adapter by lazy {
        SearchVehicleBasicInfoAdapter()
    }

    private val viewModel: SearchInfoVM by viewModel()

    /**
     * Read by the click handlers when starting other screens. It is replaced only when loadVehicle
     * gets a non-empty vehicleId, so an empty id keeps the previous vehicle.
     */
    private var vehicleDetail: SearchVehicleDetailModel? = null
    private var maintainInfo: SearchVehiclePersonAndMaintain? = null

    /**
     * Receives the top offset in pixels of the first visible row, or 0 when the list has no
     * children.
     */
    private var scrollCallback: ((Int) -> Unit)? = null
    /**
     * Invoked only with true, and only after an unbind request reaches the Loaded state.
     */
    private var loadCallback: ((Boolean) -> Unit)? = null

    override fun setListener(listener: ((Int) -> Unit)?) {
        scrollCallback = listener
    }

    fun getListener(): ((Int) -> Unit)? {
        return scrollCallback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_vehicle_tab_basic_info, container, false)
    }

    override fun initArguments() {
        super.initArguments()

        // The position argument indexes adapter.data. Index 0 is the maintenance entry, and
        // customers follow from index 1.
        adapter.setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                R.id.btn_edit_maintain -> {
                    val para = Bundle()
                    // Both values may be null, for example before any load has succeeded. They
                    // travel nested inside the bundle stored under KEY_OF_PARA_BUNDLE.
                    para.putParcelable("KEY_OF_MAINTAIN_MODEL", maintainInfo)
                    para.putParcelable("KEY_OF_VEHICLE", vehicleDetail)
                    val intent = Intent(activity, SearchVehicleEditMaintainInfoActivity::class.java).apply {
                        putExtra("KEY_OF_PARA_BUNDLE", para)
                    }
                    activity?.startActivity(intent)
                }
                R.id.btn_push_detail -> {
                    // The safe cast gives null for a row that is not a SearchVehiclePerson. In
                    // that case a null person id is put into the bundle.
                    val para = adapter.data[position] as? SearchVehiclePerson
                    val bundle = Bundle().apply {
                        putString("KEY_OF_PERSON_ID", para?.customerOrgId)
                    }
                    val intent = Intent(activity, SearchPersonDetailActivity::class.java).apply {
                        putExtra("KEY_OF_PARA_BUNDLE", bundle)
                    }
                    activity?.startActivity(intent)
                }
                R.id.btn_un_bind_vehicle -> {
                    // The builder result is chained with safe calls, so if showInFragment returns
                    // null, no button handlers are attached.
                    KWarningAlertDialog.showInFragment(this){
                        title = "确定解绑车辆吗？"
                        message = "解绑后，此人车关系将会被删除，该客户详情中的车辆信息中将看不见车辆。用户也无法在驰行宝APP上看到该车辆，你确定要解绑吗?"
                        warningMessage = "*解绑后无法恢复，请确保该车辆和客户已无任何关系。"
                        negativeText = "取消"
                        positiveText = "确定"
                    }?.onNegativeButtonClick {
                        it.dismiss()
                        AnalyticsTracker.track("workbench_search", "vehicle_details_page", "popup_cancel")
                    }?.onPositiveButtonClick {
                        it.dismiss()
                        // Only sends the request. Its progress and outcome arrive through the
                        // viewModel.unbindVehicle observer set up in initView.
                        viewModel.unbindVehicle(vehicleDetail?.cusVclOrgId)
                        AnalyticsTracker.track("workbench_search", "vehicle_details_page", "popup_confirm")
                    }
                    //统计
                    AnalyticsTracker.track("workbench_search", "vehicle_details_page", "chick_button")
                }
            }
        }

        recycler_view.adapter = adapter
        // Reports the top offset of the first visible child to the registered listener
        recycler_view.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // A child scrolled 40px above the list's top edge yields -40. An empty list yields
                // 0.
                val top = if (recyclerView.childCount == 0) 0 else {
                    val child = recyclerView.getChildAt(0)
                    child.top
                }
                getListener()?.invoke(top)
            }

            // Reports the offset again on each scroll-state change, such as when scrolling stops,
            // not only on movement.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val top = if (recyclerView.childCount == 0) 0 else {
                    val child = recyclerView.getChildAt(0)
                    child.top
                }
                getListener()?.invoke(top)
            }
        })
    }


    override fun initView() {
        super.initView()
        // Loading shows the progress dialog. Loaded and LoadError both dismiss it, and an error
        // shows its exception message as a toast.
        observe(viewModel.vehiclePersonAndMaintain){
            if (it is LoadState.Loading) {
                showProgressDialog()
            }
            if (it is LoadState.Loaded) {
                dismissProgressDialog()
                val data = it.data<SearchVehiclePersonAndMaintain>()
                bindMaintainInfo(data)
            }
            if (it is LoadState.LoadError) {
                dismissProgressDialog()
                val message = it.exception?.message
                ToastHelper.show(message)
            }
        }
        observe(viewModel.unbindVehicle){
            if (it is LoadState.Loading) {
                showProgressDialog()
            }
            if (it is LoadState.Loaded) {
                dismissProgressDialog()
                // Unlike the maintenance observer, success here changes no list data and only
                // notifies the host.
                loadCallback?.invoke(true)
            }
            if (it is LoadState.LoadError) {
                dismissProgressDialog()
                val message = it.exception?.message
                ToastHelper.show(message)
            }
        }
    }

    fun loadVehicle(detail: SearchVehicleDetailModel?) {
        val vehicleId = detail?.vehicleId
        // A null detail or an empty id skips the fetch and binds a placeholder maintenance entry
        // with no customers.
        if (vehicleId.isNullOrEmpty()) {
            bindMaintainInfo(null)
        } else {
            vehicleDetail = detail
            viewModel.getVehiclePersonAndMaintain(vehicleId)
        }
    }

    fun setLoadCallback(callback: ((Boolean) -> Unit)?) {
        loadCallback = callback
    }

    /**
     * With two customers, the list becomes three items: maintenance at index 0 and the customers
     * at 1 and 2. With null, it holds one default maintenance entry, while maintainInfo stays
     * null.
     */
    fun bindMaintainInfo(detail: SearchVehiclePersonAndMaintain?) {
        maintainInfo = detail
        val newData = arrayListOf<MultiItemEntity>()
        // The default object exists only in the adapter. maintainInfo keeps the null, so the edit
        // screen still receives null.
        val maintain = detail ?: SearchVehiclePersonAndMaintain()
        val isDetail = VehicleDetailHelper.hasDetail(vehicleDetail)
        // Editing is allowed only when VehicleDetailHelper reports that the current vehicleDetail
        // has detail. This is set on every rebuild, including the placeholder.
        maintain.canEditMaintain = isDetail
        newData.add(maintain)
        detail?.customers?.forEach {
            newData.add(it)
        }
        adapter.setNewData(newData)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
