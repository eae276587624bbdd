/*
 * Shows the details of one arrive notice, chosen by the id passed in the launch bundle, with a
 * remark list below a header view. initData asks the view model for the detail using intentId and
 * vin. The detailState observer fills the header, replaces the remark list with the first page and
 * shows or hides the appointment button. Further remark pages come from the adapter's load-more
 * callback through remarkState. A remark sent from the dialog goes through addRemark, and on
 * success the whole detail is reloaded.
 */
package com.brasaza.gaia.arrivenotice.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.activity.AppointmentDetailActivity
import com.brasaza.gaia.arrivenotice.model.ArriveNoticeDetail
import com.brasaza.gaia.arrivenotice.model.ArriveNoticeRecords
import com.brasaza.gaia.arrivenotice.viewmodel.ArriveNoticeDetailVM
import com.brasaza.gaia.core.adapter.CommitAdapter
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.model.ClueRemark
import com.brasaza.gaia.core.model.PageList
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.search_info.activity.SearchPersonDetailActivity
import kotlinx.android.synthetic.main.activity_arrive_notice_detail.*
import kotlinx.android.synthetic.main.layout_arrive_notice_detail_header.view.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.ArriveNoticeViewHolder
import unnamed.KeyboardUtils
import unnamed.ToastHelper
import com.brasaza.gaia.core.widget.RemarkSendDialog

class ArriveNoticeDetailActivity : BaseActivity() {

    private val commitAdapter by lazy { CommitAdapter() }
    private val remarkDialog by lazy { RemarkSendDialog(this) }

    override val layoutId: Int
        get() = R.layout.activity_arrive_notice_detail

    override fun onCreate(savedInstanceState: Bundle?) {
        toolbarConfig.title = "详情"
        // Assigned before super.onCreate, so any lifecycle work that the base call starts already
        // sees the passed id rather than the default 0.
        intentId = bundle.getInt("KEY_OF_INTENT_ID")
        super.onCreate(savedInstanceState)
    }

    override fun initView() {
        super.initView()
        disableRefreshLayout()
        recycler_view_commit.adapter = commitAdapter
        refresh_layout.setOnRefreshListener { initData() }
        commitAdapter.addHeaderView(headView)
        // Load-more stays off until loadRemarks sees a page with hasNext, so the empty adapter
        // cannot ask for more before the first page arrives.
        commitAdapter.setEnableLoadMore(false)
        commitAdapter.setOnLoadMoreListener({ viewModel.getRemarkList(intentId) }, recycler_view_commit)
        // The closure keeps this timestamp, which works as a one-second debounce: taps at 0 ms and
        // 800 ms open the dialog once, and a tap at 1200 ms opens it again.
        var addRemarkClickTime: Long = 0
        headView.tv_add_remark.setOnClickListener {
            if (System.currentTimeMillis() - addRemarkClickTime > 1 * 1000) {
                addRemarkClickTime = System.currentTimeMillis()
                remarkDialog.show()
                // The text is set after show, so the dialog opens prefilled with a fixed default
                // remark each time.
                remarkDialog.setContent("已跟进")
            }
        }
        // The tapped phone string is wrapped in a nested bundle under KEY_OF_PARA_BUNDLE, the same
        // key this screen uses for the appointment launch below.
        headerViewHolder.setPhoneClick {
            val b = Bundle().apply {
                putString("KEY_OF_PHONE", it)
            }
            Intent(this, SearchPersonDetailActivity::class.java).apply {
                putExtra("KEY_OF_PARA_BUNDLE", b)
                startActivity(this)
            }
        }
        // The dialog is closed when the keyboard-down callback fires.
        KeyboardUtils.setSoftKeyBoardListener(this, downCallback = {
            remarkDialog.dismiss()
        })
        remarkDialog.setOnSendListener {
            // The outcome is handled in the addRemarkState observer, not here.
            viewModel.addRemark(intentId, it)
        }

        var lookDetailClickTime: Long = 0
        btn_look_appoint_detail.setOnClickListener {
            if (System.currentTimeMillis() - lookDetailClickTime > 1 * 1000) {
                lookDetailClickTime = System.currentTimeMillis()
                val b = Bundle().apply {
                    putInt(
                        "KEY_OF_INTENT_ID",
                        arriveNoticeDetail?.orderId ?: 0
                    )
                }
                Intent(this, AppointmentDetailActivity::class.java).apply {
                    putExtra("KEY_OF_PARA_BUNDLE", b)
                    startActivity(this)
                }
            }
        }
    }

    override fun errorRefresh() {
        initData()
    }

    override fun initData() {
        viewModel.getArriveNoticeDetail(intentId, vin)
    }

    override fun initObserver() {
        super.initObserver()
        observe(viewModel.detailState) {
            if (it is LoadState.Loading) {
                // Any swipe indicator is stopped so that only the progress view shows during
                // loading.
                refresh_layout.isRefreshing = false
                showProgress()
            }
            if (it is LoadState.Loaded) {
                dismissProgress()
                showNormal()
                val data = (it.data() as ArriveNoticeDetailVM.ArriveNoticeDetailResult?)
                arriveNoticeDetail = data?.arriveNoticeDetail
                headerViewHolder.bindDetail(arriveNoticeDetail)
                // Passing true replaces the adapter data, so a reload after adding a remark does
                // not duplicate earlier pages.
                loadRemarks(data?.remark, true)
                // A null detail or a null orderId becomes 0, which hides the button.
                btn_look_appoint_detail.visibility = if ((data?.arriveNoticeDetail?.orderId ?: 0) > 0) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
            if (it is LoadState.LoadError) {
                dismissProgress()
                showError(it.code)
                ToastHelper.show(it.exception?.message)
            }
        }
        observe(viewModel.remarkState) {
            if (it is LoadState.Loading) {
            }
            if (it is LoadState.Loaded) {
                val data = (it.data() as PageList<ClueRemark>?)
                loadRemarks(data)
            }
            if (it is LoadState.LoadError) {
                // Load-more is switched back on after a failure, so scrolling to the end retries
                // the same request.
                commitAdapter.loadMoreFail()
                commitAdapter.setEnableLoadMore(true)
                ToastHelper.show(it.exception?.message)
            }
        }
        observe(viewModel.addRemarkState) {
            if (it is LoadState.Loading) {
                showProgress()
            }
            if (it is LoadState.Loaded) {
                dismissProgress()
                remarkDialog.clearContent()
                remarkDialog.dismiss()
                // After a successful send, the full detail is fetched again rather than the new
                // remark being appended locally, and the remark list is rebuilt through the
                // refresh path.
                initData()
            }
            if (it is LoadState.LoadError) {
                dismissProgress()
                ToastHelper.show(it.exception?.message)
            }
        }
        observe(viewModel.recordsState) {
            if (it is LoadState.Loaded) {
                // The page list is read untyped and cast to the records list type when it is
                // handed to the header.
                val data = (it.data() as PageList<*>?)?.list
                headerViewHolder.setRecords(data as java.util.ArrayList<ArriveNoticeRecords>?)
            }
        }
    }

    /**
     * 加载备注列表数据
     */
    private fun loadRemarks(list: PageList<ClueRemark>?, refresh: Boolean = false) {
        // A null page becomes an empty list, so setNewData clears the list and addData adds
        // nothing.
        val current = list?.list ?: arrayListOf()
        if (refresh) {
            commitAdapter.setNewData(current)
        } else {
            commitAdapter.addData(current)
        }
        // More pages are offered only when this page is non-empty and hasNext is true. For
        // example, an empty page with hasNext true still ends paging and shows the no-more view.
        if (!list?.list.isNullOrEmpty() && list != null && list.hasNext) {
            commitAdapter.loadMoreComplete()
            commitAdapter.setEnableLoadMore(true)
        } else {
            commitAdapter.loadMoreEnd()
            commitAdapter.setEnableLoadMore(false)
            commitAdapter.updateNoMoreView()
        }
    }

    /**
     * 传入的单子id
     */
    private var intentId = 0

    private val viewModel: ArriveNoticeDetailVM by viewModel()
    private var arriveNoticeDetail: ArriveNoticeDetail? = null
    private val vin by lazy { bundle.getString("KEY_OF_INTENT_VIN", "") }
    /**
     * Inflated once with no parent. The same view is both the adapter header and the root of
     * headerViewHolder.
     */
    private val headView by lazy { LayoutInflater.from(this).inflate(R.layout.layout_arrive_notice_detail_header, null) }
    private val headerViewHolder by lazy { ArriveNoticeViewHolder(headView) }

    companion object
}
