/*
 * Shows one subsidy application in detail: it asks StepSubsidyVM for the record named by the step
 * id, and the load-state observer passes the loaded StepSubsidyModel to bindModel. bindModel fills
 * every row and then shows or hides sections by status code. It also stores the model in `model`,
 * which the submit listener later sends to StepSubsidyApplyActivity. initView wires the copy,
 * vehicle-lookup, image and submit listeners. A refresh event on StepSubsidyBus or a swipe runs
 * the same fetch again.
 */
package com.brasaza.gaia.step_subsidy.activity

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.activity.PhotoPreviewActivity
import com.brasaza.gaia.appointment.adapter.CommonImgAdapter
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.AliOssHelper
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.widget.SimpleTxtLineView
import com.brasaza.gaia.search_info.activity.SearchVehicleDetailActivity
import com.brasaza.gaia.step_subsidy.model.StepSubsidyModel
import com.brasaza.gaia.step_subsidy.viewmodel.StepSubsidyVM
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import kotlinx.android.synthetic.main.activity_step_subsidy_detail.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.OwnershipType
import unnamed.AnalyticsTracker
import unnamed.SettleLabels
import unnamed.SpaceItemDecoration
import unnamed.StepSubsidyBus
import unnamed.StepSubsidyStatus
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.AppContextHolder
import unnamed.DateUtils.convertDateFormat
import unnamed.DateUtils.formatDate
import unnamed.DateUtils
import unnamed.NumberUtils.formatDecimal
import unnamed.ImagePreviewer
import unnamed.ToastHelper.show as showToast
import unnamed.DateUtils.parseDate
import unnamed.StringUtils.appendUnitIfPresent
import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 * 代步补贴 申请的详情页面
 */
class StepSubsidyDetailActivity : BaseActivity() {

    /**
     * Read from the screen's bundle; when the key is missing the null id is still passed to
     * getStepDetail.
     */
    private val stepId: String? by lazy { bundle.getString("INTENT_KEY_OF_STEP_ID") }
    /**
     * Created on first use and shared by the VIN copy action in bindModel and by
     * CopyContentListener.
     */
    private val clipboard: ClipboardManager by lazy {
        getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }
    /**
     * Holds the most recently bound detail, which may be null; SubmitClickListener parcels it into
     * the apply screen's bundle, so a click before the first load sends null.
     */
    private val viewModel: StepSubsidyVM by viewModel()
    private var model: StepSubsidyModel? = null

    /**
     * Sets up views and listeners only; data arrives later through initData and the detailState
     * observer.
     */
    override fun initView() {
        super.initView()

        //神策埋点
        AnalyticsTracker.track("app_travel_subsidy", "app_travel_subsidy_page", "app_click_travel_subsidy_detail")

        // 配置 toolbar
        toolbarConfig.apply {
            title = "代步补贴申请详情"
            refresh()
        }

        // A pull-to-refresh goes through initData, so it makes the same request as the first load.
        swipe_refresh_layout.setOnRefreshListener { initData() }

        // 图片
        recycler_view_picture.adapter = adapter
        // Converts 8dp to pixels for the item spacing; at a density of 3 this gives 24px.
        recycler_view_picture.addItemDecoration(
            SpaceItemDecoration(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
            )
        )

        // 申请单号
        val recordId = item_record_id
        recordId.setTitleSize(12f)
        recordId.setTitleColor(R.color.primary_c1)
        // The listener reads the row's text at click time, so it copies whatever record number the
        // latest bind showed.
        recordId.setIconClickListener(CopyContentListener(recordId, this))

        btn_submit.setOnClickListener(SubmitClickListener(activity = this))
        item_status.setViewBackgroundColor(R.color.bg_1)
        item_reason.setViewBackgroundColor(R.color.bg_1)
    }

    /**
     * Also called by the swipe-refresh listener, so each refresh re-requests the detail for the
     * same stepId.
     */
    override fun initData() {
        super.initData()
        viewModel.getStepDetail(stepId)
    }

    @SuppressLint("SetTextI18n")
    override fun initObserver() {
        super.initObserver()
        // Each state is checked separately. Loading starts the spinner, Loaded binds data, and
        // LoadError only stops the spinner, so the previously bound values stay on screen.
        observe(viewModel.detailState) {
            if (it is LoadState.Loading) {
                swipe_refresh_layout.isRefreshing = true
            }
            if (it is LoadState.Loaded) {
                showNormal()
                swipe_refresh_layout.isRefreshing = false

                // The cast allows null, and bindModel handles a null detail by passing nulls to
                // every row and hiding the status-dependent sections through its else branch.
                val data = it.data() as StepSubsidyModel?
                bindModel(data)
            }
            if (it is LoadState.LoadError) {
                swipe_refresh_layout.isRefreshing = false
            }
        }

        // Any refresh event from the bus re-fetches this record, for example after the apply
        // screen changes it.
        observe(StepSubsidyBus.refreshEvent()) {
            viewModel.getStepDetail(stepId)
        }
    }

    /**
     * 绑定 model
     */
    @SuppressLint("SetTextI18n")
    private fun bindModel(detail: StepSubsidyModel?) {
        model = detail

        // 状态
        item_status.setContent(StepSubsidyStatus.fromCode(detail?.status)?.label)
        // The colour is applied only when fromCode resolves a status that has a colour; otherwise
        // the row keeps its previous colour.
        StepSubsidyStatus.fromCode(detail?.status)?.color?.let { item_status.setContentColorInt(it) }

        // 原因
        item_reason.setValueLines(false)
        item_reason.setContent(detail?.rejectReason)
        // The `!!` fails when AppContextHolder has no application context.
        item_reason.setContentColorInt(ContextCompat.getColor(AppContextHolder.getAppContext()!!, R.color.red_2))

        // 申请单号
        item_record_id.setValueLines(false)
        item_record_id.setContentOrDefault(detail?.recordNo)

        // 申请人
        val person = if (detail?.submitterName.isNullOrEmpty()) {
            "${detail?.submitterPhone}"
        } else {
            "${detail?.submitterName} ${detail?.submitterPhone}"
        }
        item_submit_person.setValueLines(false)
        item_submit_person.setContent(person)
        // 申请时间
        item_submit_time.setContent(detail?.submitTime?.run { DateUtils.toDateTimeText(this) })
        // 车架号
        item_vin.apply {
            setContent(detail?.vin)
            setCopyClickListener {
                // Copying does nothing, and records no analytics event, when the VIN is null or
                // empty.
                if (!detail?.vin.isNullOrEmpty()) {
                    val clip = ClipData.newPlainText("Label", detail?.vin)
                    clipboard.setPrimaryClip(clip)
                    showToast("复制成功")
                    //神策埋点
                    AnalyticsTracker.track("app_travel_subsidy", "app_travel_subsidy_page", "app_click_travel_subsidy_copy")
                }
            }
            // Passes the VIN inside a nested bundle under KEY_OF_PARA_BUNDLE, the same wrapping
            // the submit listener uses for the apply screen.
            setRightIconClickListener {
                val bundle = Bundle()
                bundle.putString("KEY_OF_VIN", detail?.vin)
                startActivity(
                    Intent(this@StepSubsidyDetailActivity, SearchVehicleDetailActivity::class.java).apply {
                        putExtra("KEY_OF_PARA_BUNDLE", bundle)
                    }
                )
            }
        }

        // 车牌号
        item_plate_form.setContent(detail?.plateNumber)
        // 车型
        item_vehicle_type.setValueLines(false)
        // The three vehicle parts are joined with no separator.
        item_vehicle_type.setContent("${detail?.vehicleBrand}${detail?.vehicleSerial}${detail?.vehicleType}")
        // 车主姓名 联系方式
        item_vehicle_owner.setValueLines(false)
        // trim removes the separator space when one side is empty, for example when the owner name
        // is an empty string.
        item_vehicle_owner.setContent("${detail?.vehicleOwnerName} ${detail?.vehicleOwnerPhone}".trim())
        // 检单核销日期
        item_check_time.setContent(detail?.checkTime?.run { DateUtils.toDateTimeText(this) })
        // 核销情况
        item_check_type.setContent(toCheckTypeLabel(detail?.checkType))
        // 本次可抵扣最大金额
        item_max_deduction.text = "本次可抵扣最大金额 ${detail?.maxDeduction?.toInt() ?: 0} 元"

        // 异地入场离场时间
        var dataValue: String? = null
        // The null check on enterTime also smart-casts detail to non-null, so the later lines use
        // detail without `?.`.
        if (detail?.enterTime != null && detail.outTime != null) {
            // Both times are parsed with the ISO-style pattern with a zone offset and shown as
            // "yyyy.MM.dd HH:mm", joined by " - ".
            dataValue = "${detail.enterTime.convertDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", "yyyy.MM.dd HH:mm")} - ${
                detail.outTime.convertDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ssZ",
                    "yyyy.MM.dd HH:mm"
                )
            }"
            // Appends a stay length such as "（2天3时）" only when durationText returns one; otherwise
            // the text is just the time range.
            durationText(detail.enterTime, detail.outTime)?.let {
                dataValue += it
            }
        }
        item_production_date.setValueLines(false)
        item_production_date.setContent(dataValue)
        // 异地待时
        item_wait_days.setContent(detail?.waitDays?.appendUnitIfPresent("天"))

        //待审核、待提交
        if (detail?.status == StepSubsidyStatus.TO_AUDIT.code || detail?.status == StepSubsidyStatus.TO_APPLY.code) {
            item_apply_subsidy_days.setTitle("申请补贴天数")
            item_apply_subsidy_amount.setTitle("申请补贴金额")

            // The `!!` holds because the status comparison already matched a non-null detail.
            item_apply_subsidy_days.setContent(detail!!.applySubsidyDays.appendUnitIfPresent("天"))
            //申请补贴金额保留两位小数
            item_apply_subsidy_amount.setContent(
                detail.applySubsidyAmount.formatDecimal(2).appendUnitIfPresent("元")
            )

        } else if (detail?.status == StepSubsidyStatus.TO_SETTLE.code || detail?.status == StepSubsidyStatus.SETTLED.code) {
            item_apply_subsidy_days.setTitle("核定补贴天数")
            item_apply_subsidy_amount.setTitle("核定补贴金额")

            item_apply_subsidy_days.setContent(detail!!.subsidyDays.appendUnitIfPresent("天"))
            //核定补贴金额保留两位小数
            item_apply_subsidy_amount.setContent(
                detail.subsidyAmount.formatDecimal(2).appendUnitIfPresent("元")
            )
        }

        // 维修费用
        val repairAmount = detail?.repairAmount?.formatDecimal(2)
        // formatDecimal(2) keeps two decimals; a null repairAmount leaves the row content null.
        item_repair_amount.setContent(repairAmount?.appendUnitIfPresent("元"))

        // 图片
        container_picture.visibility = if (detail?.repairCertificate.isNullOrEmpty()) View.GONE else View.VISIBLE
        // Blank URLs are dropped, and each image takes the record's authType. A null list passes
        // null to setNewData.
        adapter.setNewData(detail?.repairCertificate?.filter { it.isNotBlank() }?.map {
            CommonImg(
                url = it,
                authType = detail.authType
            )
        }?.toCollection(ArrayList<CommonImg>()))
        // The preview is given the unfiltered certificate list together with the tapped position.
        adapter.clickListener = {
            lookImageView(detail?.repairCertificate ?: emptyList(), it)
        }

        // 补贴类型
        item_settle_type.setContent(SettleLabels.settleTypeLabel(detail?.settleType))
        // 补贴方式
        item_settle_way.setContent(SettleLabels.settleWayLabel(detail?.settleWay))
        // 核销时间
        item_settle_time.setContent(detail?.settleTime?.run { DateUtils.toDateText(this) })

        // Visibility for each status. To-apply shows only the reason and the amounts when a reject
        // reason exists. To-audit shows the edit button. To-settle and settled show the settlement
        // block and hide the resubmit area. Unknown or null status hides every optional section.
        when (detail?.status) {
            //待提交
            StepSubsidyStatus.TO_APPLY.code -> {
                //没有拒绝原因
                if (detail!!.rejectReason.isNullOrEmpty()) {
                    item_reason.visibility = View.GONE
                    layout_re_submit.visibility = View.VISIBLE
                    //没有申请补贴金额
                    layout_amount_content.visibility = View.GONE
                    layout_settle_time_content.visibility = View.GONE
                    item_submit_person.visibility = View.GONE
                    item_submit_time.visibility = View.GONE
                } else {
                    item_reason.visibility = View.VISIBLE
                    layout_re_submit.visibility = View.VISIBLE
                    layout_amount_content.visibility = View.VISIBLE
                    layout_settle_time_content.visibility = View.GONE
                    item_submit_person.visibility = View.VISIBLE
                    item_submit_time.visibility = View.VISIBLE
                }

                // The same button opens the apply screen in both to-apply cases; only the label
                // differs from the to-audit "编辑维修资料".
                btn_submit.setText("提交维修资料")
            }
            //待审核
            StepSubsidyStatus.TO_AUDIT.code -> {
                item_reason.visibility = View.GONE
                layout_re_submit.visibility = View.VISIBLE
                layout_amount_content.visibility = View.VISIBLE
                layout_settle_time_content.visibility = View.GONE
                item_submit_person.visibility = View.VISIBLE
                item_submit_time.visibility = View.VISIBLE
                btn_submit.setText("编辑维修资料")
            }
            //待结算
            StepSubsidyStatus.TO_SETTLE.code -> {
                item_reason.visibility = View.GONE
                layout_re_submit.visibility = View.GONE
                layout_amount_content.visibility = View.VISIBLE
                layout_settle_time_content.visibility = View.VISIBLE
                // Within the settlement block, to-settle hides only the settlement time row.
                item_settle_time.visibility = View.GONE
                item_submit_person.visibility = View.VISIBLE
                item_submit_time.visibility = View.VISIBLE
            }
            //已结算
            StepSubsidyStatus.SETTLED.code -> {
                item_reason.visibility = View.GONE
                layout_re_submit.visibility = View.GONE
                layout_amount_content.visibility = View.VISIBLE
                layout_settle_time_content.visibility = View.VISIBLE
                item_submit_person.visibility = View.VISIBLE
                item_submit_time.visibility = View.VISIBLE

            }
            else -> {
                item_reason.visibility = View.GONE
                layout_re_submit.visibility = View.GONE
                //没有申请补贴金额
                layout_amount_content.visibility = View.GONE
                layout_settle_time_content.visibility = View.GONE
                item_submit_person.visibility = View.GONE
                item_submit_time.visibility = View.GONE
            }
        }

    }

    /**
     * Maps the check type code to its label; unknown or null codes give null row content.
     */
    private fun toCheckTypeLabel(type: String?) = when (type) {
        "SCAN" -> "扫码核销"
        "INPUT" -> "输码核销"
        else -> null
    }

    override val layoutId = R.layout.activity_step_subsidy_detail

    /**
     * Builds display URLs on a GlobalScope coroutine and then opens the previewer at the tapped
     * position. With no URLs it opens the previewer with an empty list.
     */
    private fun lookImageView(urls: List<String>, position: Int) {
        val imageUrl = arrayListOf<String>()
        // toCommonImgs marks every URL as PRIVATE, so the loop below always takes the signed-URL
        // branch for this list.
        val commonImgs = toCommonImgs(urls)
        GlobalScope.launch {
            if (commonImgs == null) {
                ImagePreviewer.getInstance()
                    .setContext(this@StepSubsidyDetailActivity)
                    .setIndex(position)
                    .setImageList(imageUrl)
                    .setOptionEnabled(false)
                    .start()
                return@launch
            }

            for (img in commonImgs) {
                if (img.authType == OwnershipType.PRIVATE.label) {
                    // A failed signing adds "" instead of skipping, which keeps each entry at the
                    // same index as its source URL so `position` still points at the tapped image.
                    imageUrl.add(AliOssHelper.generateSignUrl(img.url) ?: "")
                } else {
                    // Public URLs go through Uri.parse and back to a string; a null result also
                    // becomes "" to keep the indexes aligned.
                    imageUrl.add(AliOssHelper.generatePublicUrl(img.url)?.run { Uri.parse(this).toString() }
                        ?: "")
                }
            }
            ImagePreviewer.getInstance()
                .setContext(this@StepSubsidyDetailActivity)
                .setIndex(position)
                .setImageList(imageUrl)
                .setOptionEnabled(false)
                .start()
        }
    }

    /**
     * Returns null rather than an empty list for null or empty input; lookImageView uses that null
     * to skip building URLs.
     */
    private fun toCommonImgs(list: List<String>?): ArrayList<CommonImg>? {
        if (list.isNullOrEmpty()) return null
        return ArrayList<CommonImg>().apply {
            list.forEach {
                add(CommonImg().apply {
                    url = it
                    authType = OwnershipType.PRIVATE.label
                })
            }
        }
    }

    /**
     * Copies the row's current text to the clipboard. Empty text is ignored, with no toast and no
     * tracking.
     */
    private class CopyContentListener(
        private val view: SimpleTxtLineView,
        private val activity: StepSubsidyDetailActivity
    ) : () -> Unit {
        override fun invoke() {
            val content = view.getContent()
            if (content.isNotEmpty()) {
                val clip = ClipData.newPlainText("Label", content)
                activity.clipboard.setPrimaryClip(clip)
                showToast("复制成功")
                //神策埋点
                AnalyticsTracker.track("app_travel_subsidy", "app_travel_subsidy_page", "app_click_travel_subsidy_copy")
            }
        }
    }

    /**
     * Debounces clicks: a click counts only when more than `interval` ms have passed since the
     * last accepted one. Because the time starts at 0, the first click always passes. For example,
     * clicks at 0ms and 600ms open the screen once.
     */
    private class SubmitClickListener(
        private val interval: Long = 1000L,
        private val lastClick: LastClick = LastClick(),
        private val activity: StepSubsidyDetailActivity
    ) : View.OnClickListener {
        @SensorsDataInstrumented
        override fun onClick(v: View?) {
            if (System.currentTimeMillis() - lastClick.time > interval) {
                lastClick.time = System.currentTimeMillis()
                //提交维修资料点击
                AnalyticsTracker.track("app_travel_subsidy", "app_travel_subsidy_page", "app_click_travel_subsidy_commit")
                val bundle = Bundle()
                // The apply screen gets the bound model. The resubmit flag is added only when a
                // reject reason exists, so to-audit edits and first-time submissions are sent
                // without it.
                bundle.putParcelable("KEY_STEP_MODEL", activity.model)
                //是否有拒绝原因
                val rejectReason = activity.model?.rejectReason
                //有原因，重新提交维修资料使用
                if(!rejectReason.isNullOrEmpty()){
                    //是否是从重新提交进入的维修资料页面
                    bundle.putBoolean("KEY_OF_IS_RE_SUBMIT", true)
                }

                activity.apply {
                    startActivity(
                        Intent(this, StepSubsidyApplyActivity::class.java).apply {
                            putExtra("KEY_OF_PARA_BUNDLE", bundle)
                        }
                    )
                }
            }
            // Runs for every click, including those dropped by the debounce.
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }

        /**
         * A mutable holder, so the accepted-click time can change inside an otherwise immutable
         * listener.
         */
        class LastClick {
            var time = 0L
        }
    }

    /**
     * Builds the image adapter and attaches an item click that opens PhotoPreviewActivity for the
     * tapped CommonImg through the creator's activity reference.
     */
    private class CommonImgAdapterCreator(private val activity: StepSubsidyDetailActivity) {
        fun createAdapter(): CommonImgAdapter {
            val adapter = CommonImgAdapter()
            adapter.setOnItemClickListener(ImageClickListener(adapter, this))
            return adapter
        }

        private class ImageClickListener(
            private val adapter: CommonImgAdapter,
            private val creator: CommonImgAdapterCreator
        ) : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
                PhotoPreviewActivity.Launcher.start(
                    creator.activity,
                    this.adapter.data[position]
                )
            }
        }
    }

    /**
     * Lazy, so although it is declared after initView's code, it is created on first access when
     * initView attaches it to the RecyclerView.
     */
    private val adapter: CommonImgAdapter by lazy {
        CommonImgAdapterCreator(this).createAdapter()
    }

    /**
     * Parses both times with the zone-offset pattern and returns null if either is missing or
     * fails to parse. The millisecond gap is converted to whole hours, rounded toward zero, then
     * split into days and leftover hours. For example, 50 hours gives day 2, hour 2, and "（2天2时）";
     * 24 hours gives "（1天）". Gaps under one hour, or negative gaps, give null.
     */
    private fun durationText(startStr: String?, offStr: String?): String? {
        val startDate = startStr?.parseDate("yyyy-MM-dd'T'HH:mm:ssZ")
        val offDate = offStr?.parseDate("yyyy-MM-dd'T'HH:mm:ssZ")
        if (startDate == null || offDate == null) return null
        var duration = offDate.time - startDate.time
        val hours = TimeUnit.HOURS.convert(duration, TimeUnit.MILLISECONDS)
        val day = (hours / 24).toInt()
        val hour = hours - 24 * day
        // A zero in either unit is left out of the text, so the suffix appears only when days or
        // hours are positive.
        if (day > 0 || hour > 0) {
            var value = "（"
            if (day > 0) {
                value += "${day}天"
            }
            if (hour > 0) {
                value += "${hour}时"
            }

            return "$value）"
        } else return null
    }

    companion object
}
