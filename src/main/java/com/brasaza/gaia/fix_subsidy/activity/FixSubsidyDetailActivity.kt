/*
 * Shows one repair-subsidy application, loaded by the id in the launch bundle, and lets the user
 * copy its numbers, open a vehicle lookup, view repair photos or go on to the apply screen.
 * initView wires the listeners once, initData asks FixSubsidyVM for the record, and initObserver
 * turns each load state into spinner changes, passing a loaded record to bindModel. bindModel
 * fills every row, keeps the record in model for the submit button and picks the visible sections
 * from the status code. Each RefreshObserver emission reloads the same id, and a gallery tap
 * builds signed URLs in a coroutine before starting ImagePreviewer.
 */
package com.brasaza.gaia.fix_subsidy.activity

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.activity.PhotoPreviewActivity
import com.brasaza.gaia.appointment.adapter.CommonImgAdapter
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.AliOssHelper
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.fix_subsidy.model.FixSubsidyModel
import com.brasaza.gaia.fix_subsidy.viewmodel.FixSubsidyVM
import com.brasaza.gaia.search_info.activity.SearchVehicleDetailActivity
import kotlinx.android.synthetic.main.activity_fix_detail.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.AnalyticsTracker
import unnamed.AppHelper
import unnamed.SettleLabels
import unnamed.ImagePreviewer
import unnamed.ListDividerDecoration
import unnamed.OwnershipType
import com.brasaza.gaia.fix_subsidy.activity.RefreshObserver
import unnamed.TaskStatus
import unnamed.ToastHelper
import unnamed.StringUtils.appendUnitIfPresent
import unnamed.DateUtils.isoToFormattedDate
import unnamed.DateUtils.toDateText
import unnamed.NumberUtils.roundString
import unnamed.DateUtils.toDateTimeText

class FixSubsidyDetailActivity : BaseActivity() {

    override val layoutId: Int = R.layout.activity_fix_detail

    /**
     * Read from the bundle on first use, which is the first initData call; a missing key gives
     * null, and that null is passed unchanged to getFixDetail.
     */
    private val fixId by lazy {
        bundle.getString("INTENT_KEY_OF_FIX_ID")
    }

    /**
     * Latest record from bindModel; it stays null until the first load, so a submit tap before
     * that puts a null parcelable in the bundle.
     */
    private var model: FixSubsidyModel? = null

    private val clipboard by lazy {
        getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    private val viewModel by viewModel<FixSubsidyVM>()

    /**
     * Row taps open PhotoPreviewActivity for the tapped item, while the separate clickListener set
     * in bindModel opens the gallery previewer.
     */
    private val adapter by lazy {
        CommonImgAdapter().also {
            it.setOnItemClickListener { adapter, _, position ->
                PhotoPreviewActivity.imageOf(this, adapter.data[position] as CommonImg)
            }
        }
    }

    override fun initView() {
        super.initView()
        toolbarConfig.apply {
            title = "随心修申请详情"
            refresh()
        }
        // Pull-to-refresh reuses initData, so it requests the same fixId again.
        swipe_refresh_layout.setOnRefreshListener {
            initData()
        }
        recycler_view_picture.adapter = adapter
        // Turns 8dp into pixels for the divider spacing; at density 3.0 this gives 24px.
        recycler_view_picture.addItemDecoration(
            ListDividerDecoration(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
            )
        )
        item_record_id.setDescriptionSize(12f)
        item_record_id.setDescriptionColor(R.color.primary_c1)
        // The record number is copied only when it is not empty, but the analytics event is sent
        // on every tap.
        item_record_id.setDescriptionClickListener {
            val str = item_record_id.getContent()
            if (str.isNotEmpty()) {
                val mClipData = ClipData.newPlainText("Label", str)
                clipboard.setPrimaryClip(mClipData)
                ToastHelper.show("复制成功")
            }
            AnalyticsTracker.track("app_sxx", "app_sxx_page", "app_click_sxx_copy")
        }
        //btn_submit
        // ignores repeated clicks within one second
        var lastClickTime = 0L
        btn_submit.setOnClickListener {
            // lastClickTime is held by the listener closure and starts at 0, so the first tap
            // always passes; a tap 1000ms or less after the last accepted one is ignored.
            if (System.currentTimeMillis() - lastClickTime > 1000L) {
                lastClickTime = System.currentTimeMillis()
                AnalyticsTracker.track("app_sxx", "app_sxx_page", "app_click_sxx_commit")
                val para = Bundle().also { b ->
                    b.putParcelable("KEY_FIX_MODEL", model)
                    // The re-submit flag is set only when a reject reason exists; otherwise the
                    // key is left out of the bundle.
                    if(model?.rejectReason.isNullOrEmpty().not()) {
                        b.putBoolean("KEY_OF_IS_RE_SUBMIT", true)
                    }
                }
                launch<FixSubsidyApplyActivity>(bundle = para)
            }
        }
        item_status.setViewBackgroundColor(R.color.bg_1)
        item_reason.setViewBackgroundColor(R.color.bg_1)
        AnalyticsTracker.track("app_sxx", "app_sxx_page", "pp_click_sxx_detail")
    }

    override fun initData() {
        super.initData()
        viewModel.getFixDetail(fixId)
    }

    @SuppressLint("SetTextI18n")
    override fun initObserver() {
        super.initObserver()
        observe(viewModel.fixDetailState) {
            // Loading only starts the spinner; LoadError only stops it and keeps what is already
            // shown.
            if (it is LoadState.Loading) {
                swipe_refresh_layout.isRefreshing = true
            }
            if (it is LoadState.Loaded) {
                showNormal()
                swipe_refresh_layout.isRefreshing = false
                // A null result is still bound, so every row falls back to its default text.
                bindModel(it.data() as FixSubsidyModel?)
            }
            if (it is LoadState.LoadError) {
                swipe_refresh_layout.isRefreshing = false
            }
        }
        observe(RefreshObserver.get()) {
            viewModel.getFixDetail(fixId)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun bindModel(detail: FixSubsidyModel?) {
        model = detail
        // A status code that TaskStatus.fromCode cannot match gives a null label, so the default
        // is shown and the colour is left unchanged.
        item_status.setContentOrDefault(TaskStatus.fromCode(detail?.status)?.label())
        TaskStatus.fromCode(detail?.status)?.color()?.let {
            item_status.setContentColorInt(it)
        }
        item_reason.setValueLines(false)
        item_reason.setContentOrDefault(detail?.rejectReason)
        // The reject reason is always drawn in red_2, whatever the status.
        item_reason.setContentColorInt(ContextCompat.getColor(AppHelper.context!!, R.color.red_2))
        item_record_id.setValueLines(false)
        item_record_id.setContentOrDefault(detail?.recordNo)
        item_submit_person.setValueLines(false)
        // The phone is shown alone when the name is null or empty; otherwise name and phone are
        // joined by a space, e.g. "Li 138".
        item_submit_person.setContentOrDefault(if (detail?.submitterName.isNullOrEmpty()) "${detail?.submitterPhone}" else "${detail?.submitterName} ${detail?.submitterPhone}")
        item_submit_time.setContentOrDefault(detail?.submitTime?.toDateTimeText())
        item_vin.setContent(detail?.vin)
        item_vin.setCopyClickListener {
            // Copies the VIN of the record bound at this point, not one read back from the view.
            val copy = detail?.vin
            if (!copy.isNullOrEmpty()) {
                val mClipData = ClipData.newPlainText("Label", copy)
                clipboard.setPrimaryClip(mClipData)
                ToastHelper.show("复制成功")
            }
        }
        item_vin.setRightIconClickListener {
            AnalyticsTracker.track("app_sxx", "app_sxx_page", "app_click_sxx_copy")
            // Opens the vehicle lookup screen with this record's VIN under KEY_OF_VIN.
            launch<SearchVehicleDetailActivity>(bundle = Bundle().also {
                it.putString("KEY_OF_VIN", detail?.vin)
            })
        }
        item_plate_form.setContentOrDefault(detail?.plateNumber)
        item_vehicle_type.setValueLines(false)
        // Brand, series and type are joined with no separator.
        item_vehicle_type.setContentOrDefault("${detail?.vehicleBrand}${detail?.vehicleSerial}${detail?.vehicleType}")
        item_vehicle_owner.setValueLines(false)
        // trim removes the edge space when the name or the phone is an empty string.
        item_vehicle_owner.setContentOrDefault("${detail?.vehicleOwnerName} ${detail?.vehicleOwnerPhone}".trim())
        item_check_time.setContentOrDefault(detail?.checkTime?.toDateTimeText())
        // Only the SCAN and INPUT codes get a label; any other value gives null, so the default is
        // shown.
        item_check_type.setContentOrDefault(
            when(detail?.checkType){
                "SCAN"->"扫码核销"
                "INPUT"->"输码核销"
                else->null
            }
        )
        item_repair_amount.setContentOrDefault(detail?.repairAmount?.roundString(2)?.appendUnitIfPresent(unit = "元"))
        // toInt drops the fraction, so 99.9 is shown as 99; a null amount is shown as 0.
        item_max_deduction.text = "本次可抵扣最大金额 ${detail?.maxDeduction?.toInt() ?: 0} 元"

        // The picture section is hidden when the certificate list is null or empty.
        container_picture.isVisible = !detail?.repairCertificate.isNullOrEmpty()
        // Blank URLs are dropped and each remaining URL takes the record's authType; the as? cast
        // hands setNewData null if the mapped list is not an ArrayList.
        adapter.setNewData(detail?.repairCertificate?.filterNot { it.isBlank() }
            ?.map { CommonImg(url = it, authType = detail.authType) } as? ArrayList<CommonImg>)
        // The previewer gets the unfiltered certificate list along with the value passed to
        // clickListener.
        adapter.clickListener = {
            showImagePreview(detail?.repairCertificate ?: emptyList(),it)
        }
        item_settle_type.setContentOrDefault(SettleLabels.settleTypeLabel(detail?.settleType))
        item_settle_way.setContentOrDefault(SettleLabels.settleWayLabel(detail?.settleWay))
        item_settle_time.setContentOrDefault(detail?.settleTime?.toDateText())
        // Section visibility depends on the status code: only the to-apply and to-audit statuses
        // show the resubmit area and set the button text.
        when (detail?.status) {
            TaskStatus.TO_APPLY.code() -> {//待申请
                // An unrejected draft hides the reason, amount and submitter rows; a rejected one
                // shows them so the earlier submission can be seen.
                if(detail?.rejectReason.isNullOrEmpty()){//未驳回
                    item_reason.isVisible = false
                    layout_re_submit.isVisible = true
                    layout_amount_content.isVisible = false
                    layout_settle_time_content.isVisible = false
                    item_submit_person.isVisible = false
                    item_submit_time.isVisible = false
                }else {//驳回
                    item_reason.isVisible = true
                    layout_re_submit.isVisible = true
                    layout_amount_content.isVisible = true
                    layout_settle_time_content.isVisible = false
                    item_submit_person.isVisible = true
                    item_submit_time.isVisible = true
                }
                btn_submit.text = "提交维修资料"
            }
            TaskStatus.TO_AUDIT.code() -> {//待审核
                item_reason.isVisible = false
                layout_re_submit.isVisible = true
                layout_amount_content.isVisible = true
                layout_settle_time_content.isVisible = false
                item_submit_person.isVisible = true
                item_submit_time.isVisible = true
                btn_submit.text = "编辑维修资料"
            }
            // Awaiting settlement shows the settlement section but hides its time row, which is
            // filled only after settlement.
            TaskStatus.TO_SETTLE.code() -> {//待结算
                item_reason.isVisible = false
                layout_re_submit.isVisible = false
                layout_amount_content.isVisible = true
                layout_settle_time_content.isVisible = true
                item_settle_time.isVisible = false
                item_submit_person.isVisible = true
                item_submit_time.isVisible = true
            }
            TaskStatus.SETTLED.code() -> {//已结算
                item_reason.isVisible = false
                layout_re_submit.isVisible = false
                layout_amount_content.isVisible = true
                layout_settle_time_content.isVisible = true
                item_submit_person.isVisible = true
                item_submit_time.isVisible = true
            }
            else -> {
                // A null or unknown status hides every optional section.
                item_reason.isVisible = false
                layout_re_submit.isVisible = false
                layout_amount_content.isVisible = false
                layout_settle_time_content.isVisible = false
                item_submit_person.isVisible = false
                item_submit_time.isVisible = false
            }
        }
    }

    /**
     * Turns the stored paths into viewable URLs and opens the gallery at index, with the URLs in
     * the same order as list.
     */
    private fun showImagePreview(list: List<String>,index: Int) {
        val urls = arrayListOf<String>()
        // toCommonImgs tags every entry with OwnershipType.PRIVATE.label, so each path goes
        // through generateSignUrl; a null result is added as an empty string.
        val images = list.toCommonImgs()
        // URL generation and the previewer start both run in one coroutine on GlobalScope, not in
        // a scope tied to this activity.
        GlobalScope.launch {
            // images is null for an empty list, so the previewer starts with an empty URL list.
            if (null != images) {
                images.forEach {
                    when (it.authType) {
                        OwnershipType.PRIVATE.label -> {//私有
                            val url = AliOssHelper.generateSignUrl(it.url) ?: ""
                            urls.add(url)
                        }
                        else -> {
                            val url = AliOssHelper.generatePublicUrl(it.url) ?: ""
                            urls.add(Uri.parse(url).toString())
                        }
                    }
                }
            }
            ImagePreviewer
                .getInstance()
                .setContext(this@FixSubsidyDetailActivity)
                .setIndex(index)
                .setImageList(urls)
                .indicator(false)
                .start()
        }
    }

    /**
     * Returns null rather than an empty list for empty input; otherwise each string becomes a
     * CommonImg marked private.
     */
    private fun List<String>.toCommonImgs(): ArrayList<CommonImg>? {
        val list = arrayListOf<CommonImg>()
        return if (this.isEmpty()) {
            null
        } else {
            this.forEach {
                list.add(CommonImg().also { b ->
                    b.url = it
                    b.authType = OwnershipType.PRIVATE.label
                })
            }
            list
        }
    }

    companion object
}
