/*
 * Shows one omission report's detail: the omitId from the bundle is sent to RescueOmitDetailVM,
 * and its detailState drives the swipe-refresh spinner, the empty page and the filling of every
 * row. The same request is made on first data load, on pull-to-refresh and whenever
 * CounterHolder.omitListRefresh posts an event. Each Loaded state that has a body is stored in
 * detailOmitData. Its status string then decides which rows, titles, badge and button are visible.
 * The re-submit button passes that stored detail to AddOmitReportActivity, so it needs a Loaded
 * detail to have been stored first.
 */
package com.brasaza.gaia.rescue

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.activity.PhotoPreviewActivity
import com.brasaza.gaia.appointment.adapter.CommonImgAdapter
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.rescue.model.RescueClueOmitDetail
import com.brasaza.gaia.rescue.viewmodel.RescueOmitDetailVM
import kotlinx.android.synthetic.main.activity_rescue_omit_detail.*
import kotlinx.android.synthetic.main.activity_base_full_custom.swipe_refresh_layout
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.ListDividerDecoration
import unnamed.CounterHolder
import unnamed.RescueTextHelper
import unnamed.AppHelper
import unnamed.StringUtils.suffixOrFallback
import unnamed.NumberUtils.roundToString
import unnamed.SpanUtils.setSpanText
import unnamed.ToastHelper.show as showToast
import unnamed.DateUtils.toDateTimeText

class RescueOmitDetailActivity : BaseActivity() {

    companion object

    /**
     * Read once, on first use, from the bundle under BUNDLE_KEY_OF_OMIT_ID; the same value is used
     * for every request and is copied into the detail before re-submitting.
     */
    private val omitId by lazy {
        bundle.getString("BUNDLE_KEY_OF_OMIT_ID")
    }

    /**
     * Assigned only in the Loaded branch when the body is non-null; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var detailOmitData: RescueClueOmitDetail

    private val adapter by lazy {
        CommonImgAdapter().apply {
            // A tap on a picture opens the preview with the CommonImg at that position in the
            // adapter's current data.
            setOnItemClickListener { _, _, position ->
                PhotoPreviewActivity.start(this@RescueOmitDetailActivity, this.data[position])
            }
        }
    }

    val viewModel: RescueOmitDetailVM by viewModel()

    override val layoutId: Int get() = R.layout.activity_rescue_omit_detail

    override fun initView() {
        super.initView()

        with(toolbarConfig) {
            title = "漏报详情"
            refresh()
        }

        // Pull-to-refresh only re-requests; the spinner is then switched on and off by the
        // detailState observer.
        swipe_refresh_layout.setOnRefreshListener {
            viewModel.getRescueOmitDetail(omitId)
        }

        // 1 秒内的重复点击不处理
        var lastClickTime = 0L
        // lastClickTime is a local captured by this listener. Example: two taps 900 ms apart give
        // a difference of 900, which is not above 1000, so only the first opens the form; a tap
        // 1001 ms after that opens it again.
        btn_re_submit.setOnClickListener {
            if (System.currentTimeMillis() - lastClickTime > 1000L) {
                lastClickTime = System.currentTimeMillis()
                val bundle = Bundle()
                // Writes omitId into the stored detail before it is parcelled, overriding whatever
                // id the loaded body carried.
                detailOmitData.id = omitId
                bundle.putParcelable("BUNDLE_KEY_OF_OMIT_DETAIL", detailOmitData)
                val intent = Intent(this, AddOmitReportActivity::class.java)
                // The detail is nested one level down, inside a bundle stored under
                // KEY_OF_PARA_BUNDLE, so the receiver must unwrap both the extra and the inner
                // key.
                intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
                startActivity(intent)
            }
        }

        recycler_view_picture.adapter = adapter
        // Converts 8 dp to pixels with the screen density; at density 2.0 this gives 16 px between
        // pictures.
        recycler_view_picture.addItemDecoration(
            ListDividerDecoration(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt())
        )

        with(item_reason) {
            setViewBackgroundColor(R.color.bg_1)
        }
        with(item_person) {
            setViewBackgroundColor(R.color.bg_1)
        }
        with(item_check_time) {
            setViewBackgroundColor(R.color.bg_1)
        }

        with(item_person) {
            setContentColor(R.color.font_g4)
        }
        with(item_reason) {
            setContentColor(R.color.red_2)
        }
        with(item_check_time) {
            setContentColor(R.color.font_g4)
        }

        item_check_time.setBottomPadding(8)

        // The page starts empty; only a Loaded state with a non-null body calls showNormal.
        showEmpty()
    }

    override fun initObserver() {
        super.initObserver()
        // Any event on this channel re-requests the same omitId, so the page reloads each time it
        // is posted.
        CounterHolder.omitListRefresh.observeEvent {
            viewModel.getRescueOmitDetail(omitId)
        }
        observe(viewModel.detailState) {
            when (it) {
                is LoadState.Loading -> {
                    swipe_refresh_layout.isRefreshing = true
                }
                is LoadState.LoadError -> {
                    swipe_refresh_layout.isRefreshing = false
                    // The error message may be null. The page falls back to the empty view, while
                    // detailOmitData keeps any earlier detail.
                    showToast(it.exception?.message)
                    showEmpty()
                }
                is LoadState.Loaded -> {
                    swipe_refresh_layout.isRefreshing = false
                    // A successful load with no body is shown
                    // as an empty page.
                    val detail = it.data<RescueClueOmitDetail>() ?: run {
                        showEmpty()
                        return@observe
                    }
                    showNormal()

                    detailOmitData = detail
                    with(item_reason) {
                        // The reason row is shown only for "已驳回" and "漏报无效"; for "漏报有效", "待审核" and
                        // any other status it is hidden.
                        isVisible = detail.status == "已驳回" || detail.status == "漏报无效"
                    }
                    (detail.status == "待审核").let {
                        // For "待审核" the person row, the time row and their two separators are
                        // hidden; for every other status they are shown.
                        item_person.isGone = it
                        item_check_time.isGone = it

                        view_line_below_name.isGone = it
                        view_space_above_reason.isGone = it
                    }

                    with(img_valid) {
                        // The valid badge appears only for "漏报有效".
                        visibility = if (detail.status == "漏报有效") View.VISIBLE else View.GONE
                    }
                    // 图片信息
                    with(container_picture) {
                        visibility = View.VISIBLE
                    }
                    with(line_picture) {
                        visibility = View.VISIBLE
                    }
                    // Null or blank URLs are filtered out before mapping, so the !! cannot fail,
                    // and each image carries the detail's authType. A null picture list makes the
                    // whole argument null.
                    adapter.setNewData(detail.picture?.filter { !it.isNullOrBlank() }?.map {
                        CommonImg(url = it!!, authType = detail.authType)
                    } as? ArrayList<CommonImg>)

                    // 类型
                    when (detail.status) {
                        "漏报有效" -> {
                            // Example mapping: "漏报有效" and "漏报无效" get the evaluator titles, while
                            // "已驳回" and any other status get the reviewer titles. The reason title
                            // is set only for the two statuses whose reason row is visible.
                            with(item_person) {
                                setTitle("评定人")
                            }
                            with(item_check_time) {
                                setTitle("评定时间")
                            }
                        }
                        "漏报无效" -> {
                            with(item_reason) {
                                setTitle("无效原因")
                            }
                            with(item_person) {
                                setTitle("评定人")
                            }
                            with(item_check_time) {
                                setTitle("评定时间")
                            }
                        }
                        "已驳回" -> {
                            with(item_reason) {
                                setTitle("驳回原因")
                            }
                            with(item_person) {
                                setTitle("审核人")
                            }
                            with(item_check_time) {
                                setTitle("审核时间")
                            }
                        }
                        else -> {
                            with(item_person) {
                                setTitle("审核人")
                            }
                            with(item_check_time) {
                                setTitle("审核时间")
                            }
                        }
                    }

                    with(btn_re_submit) {
                        // The button shows only for "已驳回", which is the only status that opens the
                        // re-submit form.
                        isVisible = detail.status == "已驳回"
                    }


                    // 头部信息
                    tv_user_name.text = detail.ownerName.suffixOrFallback()

                    tv_order_state.setSpanText {
                        append(detail.status.suffixOrFallback())
                        // The colour comes from RescueTextHelper for the same status string that
                        // is appended.
                        setForegroundColor(RescueTextHelper.getStatusColor(detail.status))
                    }

                    with(item_reason) {
                        setValueLines(false)
                        setContentOrDefault(detail.reason)
                    }
                    with(item_person) {
                        setValueLines(false)
                        setContentOrDefault(detail.operator)
                    }
                    with(item_check_time) {
                        // Time fields are null-safe: a missing timestamp passes null to
                        // setContentOrDefault rather than formatted text.
                        setContentOrDefault(detail.operateTime?.toDateTimeText())
                    }
                    with(item_phone) {
                        setContentOrDefault(detail.ownerPhone)
                    }
                    with(item_vin) {
                        setContentOrDefault(detail.vin)
                    }
                    with(item_omit_from) {
                        setContentOrDefault(detail.omissionType)
                    }
                    with(item_omit_address) {
                        setValueLines(false)
                        setContentOrDefault(detail.collisionAddress)
                    }
                    with(item_crash_time) {
                        setContentOrDefault(detail.collisionTime?.toDateTimeText())
                    }
                    with(item_repair_time) {
                        setContentOrDefault(detail.repairTime?.toDateTimeText())
                    }
                    with(item_repair_money) {
                        // When roundToString returns null, the suffix step is skipped and null is
                        // passed on. Otherwise the rounded text goes through suffixOrFallback with
                        // "元" as fallbackSuffix.
                        val amount = roundToString(detail.repairAmount)?.suffixOrFallback(fallbackSuffix = "元")
                        setContentOrDefault(amount)
                    }
                }
            }
        }
    }

    override fun initData() {
        super.initData()
        // Triggers the first request; every result is then handled by the detailState observer.
        viewModel.getRescueOmitDetail(omitId)
    }
}
