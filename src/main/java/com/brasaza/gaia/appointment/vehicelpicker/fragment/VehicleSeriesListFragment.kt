/*
 * Lists the vehicle series of one brand and moves on to the model list when one is picked. The
 * brand id comes from the arguments, and initData fetches series through the shared view model
 * only once per fragment instance. serialsState drives the progress, list, empty and error views.
 * A tap stores the series in serialSelection and resets typesState. It then replaces the container
 * with VehicleModelListFragment on the back stack, so Back returns to this fragment.
 */
package com.brasaza.gaia.appointment.vehicelpicker.fragment

import android.os.Bundle
import android.util.TypedValue
import android.widget.TextView

import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.vehicelpicker.VehiclePickerVM
import com.brasaza.gaia.appointment.vehicelpicker.adapter.VehicleBrandAdapter
import com.brasaza.gaia.appointment.vehicelpicker.model.VehicleBrand
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState

import kotlinx.android.synthetic.main.fragment_vehicle_series.*
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

import unnamed.ListDividerDecoration
import unnamed.ToastHelper

/**
 * 预约时选择车系
 */
class VehicleSeriesListFragment : VehicleBaseFragment() {

    companion object {
        fun newInstance(brandId: Int): VehicleSeriesListFragment {
            val vehicleSeriesListFragment = VehicleSeriesListFragment()
            val bundle = Bundle()
            bundle.putInt("KEY_OF_BRAND_ID", brandId)
            vehicleSeriesListFragment.arguments = bundle
            return vehicleSeriesListFragment
        }
    }

    /**
     * Lives on the fragment instance, which the back stack keeps, so returning here through Back
     * reuses the loaded list instead of fetching again.
     */
    private var loaded = false

    private val adapter by lazy { VehicleBrandAdapter() }

    private val viewModel by sharedViewModel<VehiclePickerVM>()

    private val brandId: Int by lazy {
        arguments?.getInt("KEY_OF_BRAND_ID") ?: 0
    }

    override fun getLayoutId(): Int = R.layout.fragment_vehicle_series

    override fun initArguments() {

        recycler_view.adapter = adapter

        if (!isInitialized()) {
            recycler_view.addItemDecoration(
                ListDividerDecoration(
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        1.toFloat(),
                        activity!!.resources.displayMetrics
                    ).toInt()
                )
            )
            setInitialized(true)
        }

        adapter.setOnItemClickListener { _, _, position ->
            val series = adapter.data[position] as VehicleBrand
            viewModel.serialSelection.setValue(series)
            // Clears any types left from an earlier series, so the model screen starts from an
            // empty Loaded list before its own request returns.
            viewModel.typesState.setValue(LoadState.Loaded(ArrayList<VehicleBrand>()))
            // If fragmentManager is null the safe calls skip the whole transaction and the
            // selection is stored without navigating.
            fragmentManager
                ?.beginTransaction()
                ?.replace(R.id.container, VehicleModelListFragment.newInstance(series.id ?: 0))
                ?.addToBackStack(null)
                ?.commit()
        }

        // Retry calls loadSeriesList directly, bypassing the loaded flag, so it always refetches.
        adapter.setRetryCallback {
            loadSeriesList()
        }
    }

    override fun initData() {
        if (!loaded) {
            loadSeriesList()
            // Set right after the request is issued, not on success, so a failed first load is
            // only repeated through retry.
            loaded = true
        }
    }

    private fun loadSeriesList() {
        viewModel.getVehicleSerials(brandId)
    }

    override fun onResume() {
        super.onResume()
        (activity as BaseActivity).findViewById<TextView>(R.id.tv_title).text = "选择车系"
    }

    override fun initView() {
        super.initView()
        observe(viewModel.serialsState) { loadState ->
            when (loadState) {

                is LoadState.Loading -> {
                    showProgressDialog()
                    adapter.hideEmptyOrErrorView()
                }

                is LoadState.Loaded -> {
                    dismissProgressDialog()
                    val list = loadState.data<MutableList<VehicleBrand>>()
                    adapter.setNewData(list)
                    // isNullOrEmpty also covers a null list, which still shows the empty view.
                    if (list.isNullOrEmpty()) {
                        adapter.showEmpty()
                    }
                }

                is LoadState.LoadError -> {
                    dismissProgressDialog()
                    adapter.showError(loadState.code)
                    ToastHelper.show(loadState.exception?.message)
                }

            }
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()

    }

}
