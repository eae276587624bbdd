/*
 * Shows one day's bookable time slots for the date passed in the arguments. initData asks the
 * fragment's own AppointmentTimeVM to load, and its loadState drives the progress dialog, the
 * list, and the empty and error views. Tapping a slot that is not full writes it into timeList on
 * a second AppointmentTimeVM shared with the activity, and each fragment observing that value
 * redraws with it as the selection. Pull-to-refresh reloads the slots and clears the shared
 * selection.
 */
package com.brasaza.gaia.appointment.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.adapter.AppointTimeAdapter
import com.brasaza.gaia.appointment.model.AppointTime
import com.brasaza.gaia.appointment.viewmodel.AppointmentTimeVM
import com.brasaza.gaia.core.net.LoadState
import kotlinx.android.synthetic.main.fragment_appoint_time_list.*
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.BaseFragment
import unnamed.DateUtils
import unnamed.FirstItemTopOffsetDecoration
import unnamed.ToastHelper
import java.util.Date

class AppointTimeFragment : BaseFragment() {
    private val adapter: AppointTimeAdapter by lazy {
        AppointTimeAdapter()
    }
    private var rootView: View? = null
    /**
     * If the argument is missing, an empty string is passed to getTimeList.
     */
    private val dateKey: String by lazy {
        arguments?.getString("KEY_OF_DATE") ?: ""
    }
    /**
     * Koin scopes viewModel() to this fragment, so each day loads its own list. sharedViewModel()
     * is scoped to the activity, so the selection is common to all days.
     */
    private val dayViewModel: AppointmentTimeVM by viewModel()
    private val timeViewModel: AppointmentTimeVM by sharedViewModel()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The cached root is detached from its old parent before being returned, because Android
        // throws if a view that already has a parent is added to a new container.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_appoint_time_list, container, false)
        else (rootView?.parent as? ViewGroup)?.removeView(rootView)
        return rootView
    }
    /**
     * This flag lives on the fragment, so it survives view recreation together with rootView.
     */
    private var decorationAdded: Boolean = false

    override fun initArguments() {
        recycler_view.adapter = adapter
        if (!decorationAdded) {// the root view is reused, so the decoration is added only once
            recycler_view.addItemDecoration(FirstItemTopOffsetDecoration(dp2px(12f)))
            decorationAdded = true
        }
        // Retrying from the error view reruns the same load.
        adapter.setRetryCallback {
            initData()
        }
        adapter.setOnItemClickListener { _, _, position ->
            val data = adapter.data[position] as AppointTime
            // Full slots are ignored, so they can never become the selection.
            if (data.isFull()) {
                return@setOnItemClickListener
            }
            timeViewModel.timeList.value = adapter.data[position]
        }
        refresh_layout.setOnRefreshListener {
            initData()
            // Clearing the selection reaches every observer of the shared timeList.
            timeViewModel.timeList.value = null
        }
    }

    override fun initData() {
        dayViewModel.getTimeList(dateKey)
    }

    override fun initView() {
        super.initView()

        observe(timeViewModel.timeList) {
            adapter.selectedTime = it
            adapter.notifyDataSetChanged()
        }

        observe(dayViewModel.loadState) {
            if (it is LoadState.Loading) {
                showProgressDialog()
                // The swipe spinner is turned off because the progress dialog shows loading
                // instead.
                refresh_layout.isRefreshing = false
            }

            if (it is LoadState.Loaded) {
                dismissProgressDialog()
                val data = it.data() as List<AppointTime>?
                adapter.setNewData(data)
                // A null or empty result shows the empty message after setNewData.
                if (data.isNullOrEmpty())
                    adapter.showEmpty("今日暂无可预约时段")
            }
            if (it is LoadState.LoadError) {
                dismissProgressDialog()
                ToastHelper.show(it.exception?.message)
                // The error code from the load state is passed on to the adapter's error view.
                adapter.showError(it.code)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }



    companion object {
        /**
         * The date is stored as an ISO 8601 string, or as an empty string if formatting returns
         * null.
         */
        fun newInstance(date: Date): AppointTimeFragment {
            return AppointTimeFragment().apply {
                arguments = Bundle().apply {
                    putString(
                        "KEY_OF_DATE",
                        DateUtils.formatIso8601(date) ?: ""
                    )
                }
            }
        }
    }
}
