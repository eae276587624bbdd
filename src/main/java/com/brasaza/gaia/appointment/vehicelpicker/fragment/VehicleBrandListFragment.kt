/*
 * Shows vehicle brands with sticky section headers and a side index bar, and loads them through
 * the view model shared with the activity. initArguments wires the list, the index bar and the
 * click and retry handlers. initData starts the first load. initView observes brandsState and
 * gives Loaded data to the adapter, the header decoration and the index bar together, so headers
 * and index match the rows. Tapping a brand records it on the view model and puts the series list
 * on the back stack.
 */
package com.brasaza.gaia.appointment.vehicelpicker.fragment

import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.vehicelpicker.VehiclePickerVM
import com.brasaza.gaia.appointment.vehicelpicker.adapter.VehicleBrandAdapter
import com.brasaza.gaia.appointment.vehicelpicker.model.VehicleBrand
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.widget.ShapeTextView
import com.mcxtzhang.indexlib.IndexBar.widget.IndexBar
import com.mcxtzhang.indexlib.suspension.SuspensionDecoration
import unnamed.FragmentViewModelResolver
import unnamed.ListDividerDecoration
import unnamed.ToastHelper

class VehicleBrandListFragment : VehicleBaseFragment(){

    /**
     * Shadows the base class's private field, and the getLayoutId override returns this value so
     * the base inflates this layout.
     */
    private val layoutId: Int = R.layout.fragment_vehicle_brand

    private val adapterLazy = kotlin.lazy { VehicleBrandAdapter() }

    private val decorationLazy = kotlin.lazy {
        // Needs an attached context when first read because of context!!. The size and colour
        // calls fall back to 0 when context is null.
        val decoration: SuspensionDecoration =
            SuspensionDecoration(context!!, null)
        decoration.setTitleFontSize(
            context?.let {
                it.resources.getDimensionPixelSize(
                    R.dimen.font_z4
                )
            } ?: 0
        )
        decoration.setColorTitleBg(
            context?.let {
                ContextCompat.getColor(
                    it,
                    R.color.bg_1
                )
            } ?: 0
        )
        decoration.setColorTitleFont(
            context?.let {
                ContextCompat.getColor(
                    it,
                    R.color.font_g4
                )
            } ?: 0
        )
        return@lazy decoration
    }

    /**
     * Belongs to the fragment instance, so when the same instance returns from the back stack and
     * its view is set up again, brands are not requested a second time.
     */
    private var dataRequested = false

    // Shared with the hosting activity
    private val viewModelLazy = kotlin.lazy {
        FragmentViewModelResolver.resolve(this, VehiclePickerVM::class, null, {
            // The owner is the hosting activity, so this is the same VehiclePickerVM that
            // VehicleTypePickerActivity observes.
            activity as ViewModelStoreOwner
        }, null)
    }


    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun initArguments() {
        // The same manager instance goes to the list and the index bar, so a touch on the bar
        // scrolls the list that shows the rows.
        val manager = LinearLayoutManager(context)

        // The RecyclerView is reused, so adding the decorations on every call would stack
        // duplicate headers and dividers.
        if (!isInitialized()){
            requireView().findViewById<RecyclerView>(R.id.recycler_view)
                .apply {
                    addItemDecoration(getDecoration())
                    addItemDecoration(ListDividerDecoration(1))
                }
            setInitialized(true)
        }

        requireView().findViewById<RecyclerView>(R.id.recycler_view)
            .layoutManager = manager

        requireView().findViewById<RecyclerView>(R.id.recycler_view)
            .adapter = getAdapter()

        requireView().findViewById<IndexBar>(R.id.index_bar)
            .setmLayoutManager(manager)
            .setNeedRealIndex(true)
            .setmPressedShowTextView(requireView().findViewById<ShapeTextView>(R.id.tv_sidebar_hint))


        getAdapter().setOnItemClickListener { _, _, position ->
            val brand = getAdapter().data[position] as VehicleBrand
            getViewModel().brandSelection.value = brand
            // serialsState is set to an empty Loaded list before the series fragment opens, which
            // replaces any series held from an earlier brand.
            getViewModel().serialsState.value = LoadState.Loaded(mutableListOf<VehicleBrand>())

            // addToBackStack lets back return to this list. A null brand id is passed as 0.
            fragmentManager?.beginTransaction()
                ?.replace(
                    R.id.container,
                    VehicleSeriesListFragment.newInstance(brand.id?:0)
                )?.addToBackStack(null)
                ?.commit()
        }

        getAdapter().setRetryCallback {
            loadBrands()
        }
    }

    override fun initData() {
        if (!dataRequested){
            loadBrands()
            dataRequested = true
        }

    }

    override fun initView() {
        super.initView()

        // Loading shows progress and hides the empty or error view. Loaded or LoadError dismisses
        // the progress again.
        observe(getViewModel().brandsState) { result ->
            if (result is LoadState.Loading) {
                showProgressDialog()
                getAdapter().hideEmptyOrErrorView()
            }

            if (result is LoadState.Loaded) {
                val data = (result.data() as List<VehicleBrand>?)
                if (!data.isNullOrEmpty()){
                    getAdapter().setNewData(data)
                    getDecoration().setmDatas(data)
                    requireView().findViewById<IndexBar>(R.id.index_bar)
                        .setSourceDatasAlreadySorted(true)
                    requireView().findViewById<IndexBar>(R.id.index_bar)
                        .setmSourceDatas(data).invalidate()
                }else{
                    // A null or empty list shows the adapter's empty view and leaves the old rows,
                    // decoration and index data as they were.
                    getAdapter().showEmpty()
                }

                dismissProgressDialog()
            }

            if (result is LoadState.LoadError) {
                // Shows the error view with the result code and toasts the exception message,
                // which may be null.
                getAdapter().showError(result.code)
                val error = result.exception
                ToastHelper.show(error?.message)

                dismissProgressDialog()
            }

        }

    }

    private fun loadBrands() {
        getViewModel().getVehicleBrands()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back from the series list with back sets the host
        // activity's title to this screen's text again.
        val activity = (activity as BaseActivity)
        activity.findViewById<TextView>(R.id.tv_title)
            .text = "选择品牌"
    }

    private fun getAdapter() = adapterLazy.value

    private fun getDecoration() = decorationLazy.value

    private fun getViewModel() = viewModelLazy.value as VehiclePickerVM

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
