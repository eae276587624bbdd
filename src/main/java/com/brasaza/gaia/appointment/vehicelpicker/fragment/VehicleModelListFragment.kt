/*
 * Shows the vehicle types of one series and records the one the user picks. newInstance stores the
 * series id in the arguments, initData asks the view model shared with the activity to fetch types
 * for it, and initView observes typesState to drive the progress dialog and the adapter's list,
 * empty view or error view. A tap writes the chosen item into typeSelection on that shared view
 * model, and the adapter's retry callback simply reruns initData.
 */
package com.brasaza.gaia.appointment.vehicelpicker.fragment

import android.os.Bundle
import android.util.TypedValue
import android.widget.TextView

import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.vehicelpicker.model.VehicleBrand
import com.brasaza.gaia.appointment.vehicelpicker.VehiclePickerVM
import com.brasaza.gaia.appointment.vehicelpicker.adapter.VehicleBrandAdapter
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState

import kotlinx.android.synthetic.main.fragment_vehicle_model.*
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

import unnamed.ListDividerDecoration
import unnamed.ToastHelper

/**
 * 预约时选择车型
 */
class VehicleModelListFragment : VehicleBaseFragment() {

    companion object {
        fun newInstance(serialId: Int): VehicleModelListFragment {
            val vehicleModelListFragment = VehicleModelListFragment()
            val bundle = Bundle()
            bundle.putInt("KEY_OF_SERIAL_ID", serialId)
            vehicleModelListFragment.arguments = bundle
            return vehicleModelListFragment
        }
    }


    private val adapter by lazy { VehicleBrandAdapter() }

    private val viewModel by sharedViewModel<VehiclePickerVM>()

    /**
     * Falls back to 0 when there are no arguments; Bundle.getInt also yields 0 if the key is
     * absent.
     */
    private val serialId: Int by lazy {
        arguments?.getInt("KEY_OF_SERIAL_ID") ?: 0
    }

    override fun getLayoutId(): Int = R.layout.fragment_vehicle_model

    override fun initArguments() {

        recycler_view.adapter = adapter

        if (!isInitialized()) {
            // Guarded so a repeated initArguments call does not stack a second divider. The
            // divider is 1 dp in pixels, truncated by toInt: 2 px at density 2.0, 1 px at density
            // 1.5.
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

        // position indexes adapter.data, which is the list last passed to setNewData.
        adapter.setOnItemClickListener { _, _, position ->
            viewModel.typeSelection.setValue(adapter.data[position])
        }

        adapter.setRetryCallback {
            initData()
        }
    }

    /**
     * Has no once-only guard, so every call issues a fresh request.
     */
    override fun initData() {
        viewModel.getVehicleTypes(serialId)
    }

    override fun onResume() {
        super.onResume()
        (activity as BaseActivity).findViewById<TextView>(R.id.tv_title).text = "选择车型"
    }

    override fun initView() {
        super.initView()

        observe(viewModel.typesState) { loadState ->
            when (loadState) {

                is LoadState.Loading -> {
                    showProgressDialog()
                    adapter.hideEmptyOrErrorView()
                }

                is LoadState.Loaded -> {
                    dismissProgressDialog()
                    // The list replaces the adapter data even when it is empty, and then the empty
                    // view is shown over it.
                    val list = loadState.data<MutableList<VehicleBrand>>()
                    adapter.setNewData(list)
                    if (list.isNullOrEmpty()) {
                        adapter.showEmpty()
                    }
                }

                is LoadState.LoadError -> {
                    dismissProgressDialog()
                    adapter.showError(loadState.code)
                    // The message may be null when the error carries no exception.
                    ToastHelper.show(loadState.exception?.message)
                }

            }
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()

    }

}
