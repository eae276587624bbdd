/*
 * Shows one repair-subsidy application and lets the user copy its record number and VIN, preview
 * its repair photos and go on to the apply screen. initData asks RepairSubsidyVM for the detail by
 * the id read from the launch bundle. initObserver watches the load state, and each loaded result
 * goes through renderDetail. renderDetail fills the rows, sets which sections are visible by
 * status and keeps the model in a field. The submit button reads that field later, so until the
 * first load finishes it passes a null model on.
 */
package com.brasaza.gaia.repair_subsidy.activity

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
import com.brasaza.gaia.repair_subsidy.model.RepairSubsidyModel
import com.brasaza.gaia.repair_subsidy.viewmodel.RepairSubsidyVM
import com.brasaza.gaia.search_info.activity.SearchVehicleDetailActivity

import kotlinx.android.synthetic.main.activity_repair_detail.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.koin.androidx.viewmodel.ext.android.viewModel

import unnamed.AnalyticsTracker
import unnamed.AppHelper
import unnamed.ClueStatus
import unnamed.ImagePreviewer
import unnamed.ListDividerDecoration
import unnamed.LongSignalHolder
import unnamed.getLongSignal
import unnamed.OwnershipType
import unnamed.SettleLabels
import unnamed.ToastHelper
import unnamed.DateUtils.toDateText
import unnamed.DateUtils.toDateTimeText
import unnamed.NumberUtils.roundString
import unnamed.StringUtils.suffixOrFallback

/**
 * Intent keys. The values are stored under these exact strings, so they must match wherever they
 * are read back.
 */
private const val INTENT_KEY_OF_REPAIR_ID = "INTENT_KEY_OF_REPAIR_ID"
private const val KEY_REPAIR_MODEL = "KEY_REPAIR_MODEL"

private const val INTENT_KEY_OF_VIN = "KEY_OF_VIN"

/**
 * 维修无忧申请详情
 */
class RepairSubsidyDetailActivity : BaseActivity() {

    companion object

    /**
     * 维修申请详情Model
     */
    private var model: RepairSubsidyModel? = null
    override val layoutId = R.layout.activity_repair_detail

    /**
     * Lazy, so the bundle is read on first use, which is the first detail request.
     */
    private val repairId by lazy { bundle.getString(INTENT_KEY_OF_REPAIR_ID) }
    private val clipboard by lazy { getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager }

    private val viewModel by viewModel<RepairSubsidyVM>()
    /**
     * Tapping an image opens PhotoPreviewActivity with the CommonImg at the tapped position of the
     * adapter's current data.
     */
    private val adapter by lazy {
        CommonImgAdapter().apply {
            setOnItemClickListener { _, _, position ->
                PhotoPreviewActivity.Launcher.start(
                    this@RepairSubsidyDetailActivity,
                    img = data[position]
                )
            }
        }
    }

    override fun initView() {
        super.initView()

        toolbarConfig.apply {
            title = "维修无忧申请详情"
            refresh()
        }

        swipe_refresh_layout.setOnRefreshListener { initData() }

        recycler_view_picture.adapter = adapter
        // The spacing is given as 8dp and turned into pixels by multiplying by screen density,
        // then truncated by toInt, so a density of 1.5 gives 12 px.
        recycler_view_picture.addItemDecoration(
            ListDividerDecoration(
                size = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    8f,
                    resources.displayMetrics
                ).toInt()
            )
        )

        item_record_id.setDescriptionSize(12f)
        item_record_id.setDescriptionColor(R.color.primary_c1)
        item_record_id.setDescriptionClickListener {
            val content = item_record_id.getContent()
            // Copies only when the row has text, but the analytics event below fires on every
            // click, even when nothing was copied.
            content.takeIf { it.isNotEmpty() }?.let { value ->
                val clip = ClipData.newPlainText("Label", value)
                clipboard.setPrimaryClip(clip)
                ToastHelper.show("复制成功")
            }

            /*埋点*/
            AnalyticsTracker.track("app_no_worry_repair", "app_no_worry_repair_page", "app_click_no_worry_repair_copy")
        }

        /*申请维修无忧按钮，防止重复点击*/
        var lastClickTime = 0L
        // lastClickTime lives in initView and is captured by the listener, so it persists across
        // clicks. The first click always passes because the gap from 0 is large. After a click at
        // 5000 ms, one at 5600 ms is ignored and one at 6001 ms passes.
        btn_submit.setOnClickListener {
            if (System.currentTimeMillis() - lastClickTime > 1000L) {
                lastClickTime = System.currentTimeMillis()
                // The event name depends on the status of the last rendered model: TO_AUDIT sends
                // the editor event, REJECT sends the re-commit event, and any other status, or a
                // null model before loading, sends the commit event.
                val clueStatus = ClueStatus.fromCode(model?.status)

                /*申请埋点*/
                AnalyticsTracker.track(
                    "app_no_worry_repair",
                    "app_no_worry_repair_page",
                    when (clueStatus) {
                        ClueStatus.TO_AUDIT -> "app_click_no_worry_repair_editor"
                        ClueStatus.REJECT -> "app_click_no_worry_repair_re_commit"
                        else -> "app_click_no_worry_repair_commit"
                    }
                )

                /*申请维修无忧*/
                val bundle = Bundle()
                // Passes the whole last-rendered model, which may be null, inside a nested bundle
                // under the key KEY_OF_PARA_BUNDLE.
                bundle.putParcelable(KEY_REPAIR_MODEL, model)

                // A non-empty reject reason marks the apply screen launch as a re-submission. A
                // null or empty reason leaves the flag out.
                if (model?.rejectReason.isNullOrEmpty().not()) {
                    bundle.putBoolean("KEY_OF_IS_RE_SUBMIT", true)
                }
                val intent = Intent(this@RepairSubsidyDetailActivity, RepairSubsidyApplyActivity::class.java)
                intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
                startActivity(intent)
            }
        }

        item_status.setViewBackgroundColor(R.color.bg_1)
        item_reason.setViewBackgroundColor(R.color.bg_1)

        AnalyticsTracker.track("app_no_worry_repair", "app_no_worry_repair_page", "app_click_no_worry_repair_detail")
    }

    override fun initData() {
        super.initData()

        viewModel.getRepairDetail(repairId)
    }

    @SuppressLint("SetTextI18n")
    override fun initObserver() {
        super.initObserver()
        // Loading only starts the spinner. Loaded stops it and re-renders. LoadError only stops
        // the spinner, so the previous render stays on screen.
        observe(viewModel.detailState) { result ->
            if (result is LoadState.Loading) swipe_refresh_layout.isRefreshing = true

            if (result is LoadState.Loaded) {
                showNormal()
                swipe_refresh_layout.isRefreshing = false

                // The payload is cast as nullable, so a null result still goes to renderDetail and
                // every row falls back to its default.
                val model = result.data() as RepairSubsidyModel?

                renderDetail(model)
            }

            if (result is LoadState.LoadError) {
                swipe_refresh_layout.isRefreshing = false
            }
        }

        // Any emission of this shared signal triggers a reload of the same record.
        observe(LongSignalHolder.getLongSignal()) {
            viewModel.getRepairDetail(repairId)
        }
    }

    /**
     * 渲染详情
     */
    @SuppressLint("SetTextI18n")
    private fun renderDetail(model: RepairSubsidyModel?) {
        // Kept for the submit button, which builds its analytics event and intent extras from this
        // field.
        this.model = model

        item_status.setContentOrDefault(ClueStatus.fromCode(model?.status)?.getLabel())

        // The text colour changes only when the status code maps to a ClueStatus that has a
        // colour. Otherwise the row keeps its current colour.
        ClueStatus.fromCode(model?.status)?.getColor()?.let {
            item_status.setContentColorInt(it)
        }

        item_reason.setValueLines(false)
        item_reason.setContentOrDefault(model?.rejectReason)
        // The non-null assertion throws if AppHelper.context has not been set.
        item_reason.setContentColorInt(ContextCompat.getColor(AppHelper.context!!, R.color.red_2))

        item_record_id.setValueLines(false)
        item_record_id.setContentOrDefault(model?.recordNo)

        val partnerName = model?.submitterName
        // With no submitter name, only the phone is shown. Otherwise the name and phone are joined
        // with a space.
        val name = if (partnerName.isNullOrEmpty()) {
            model?.submitterPhone.toString()
        } else {
            "${model?.submitterName} ${model?.submitterPhone}"
        }
        item_submit_person.setValueLines(false)
        item_submit_person.setContentOrDefault(name)

        item_submit_time.setContentOrDefault(model?.submitTime?.toDateTimeText())

        with(item_vin) {
            setContent(model?.vin)
            // The copy listener reads the model passed to this render, so it always copies the VIN
            // that is on screen. Nothing is copied when the VIN is null or empty.
            setCopyClickListener {
                if (!model?.vin.isNullOrEmpty()) {
                    val clip = ClipData.newPlainText("Label", model?.vin)
                    clipboard.setPrimaryClip(clip)
                    ToastHelper.show("复制成功")
                }
            }
            // Opens the vehicle detail screen for this VIN, using the same nested bundle key as
            // the apply screen.
            setRightIconClickListener {
                /*埋点*/
                AnalyticsTracker.track("app_no_worry_repair", "app_no_worry_repair_page", "app_click_no_worry_repair_copy")

                /*跳转车辆信息*/
                val bundle = Bundle()
                bundle.putString(INTENT_KEY_OF_VIN, model?.vin)
                val intent = Intent(this@RepairSubsidyDetailActivity, SearchVehicleDetailActivity::class.java)
                intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
                this@RepairSubsidyDetailActivity.startActivity(intent)
            }
        }

        item_plate_form.setContentOrDefault(model?.plateNumber)

        item_vehicle_type.setValueLines(false)
        item_vehicle_type.setContentOrDefault("${model?.vehicleBrand}${model?.vehicleSerial}${model?.vehicleType}")

        item_vehicle_owner.setValueLines(false)
        // trim drops the joining space when one side is empty: an empty name and phone "X" give "
        // X", which shows as "X".
        item_vehicle_owner.setContentOrDefault("${model?.vehicleOwnerName} ${model?.vehicleOwnerPhone}".trim())

        item_check_time.setContentOrDefault(model?.checkTime?.toDateTimeText())
        item_check_type.setContentOrDefault(verificationTypeLabel(model?.checkType))

        item_repair_amount.setContentOrDefault(
            model?.repairAmount?.roundString(2)
                ?.suffixOrFallback(fallbackSuffix = "元")
        )

        // toInt drops the fraction, so 120.75 shows as 120, and a null amount shows as 0.
        item_max_deduction.text = "本次可抵扣最大金额 ${model?.maxDeduction?.toInt() ?: 0} 元"

        // The section shows whenever the raw list has entries, even if all of them are blank.
        container_picture.visibility =
            if (model?.repairCertificate.isNullOrEmpty().not()) View.VISIBLE
            else View.GONE

        // Blank URLs are dropped before wrapping, so ["", "a"] puts one image in the adapter. Each
        // image takes the record's authType.
        adapter.setNewData(
            model?.repairCertificate?.filterNot { it.isBlank() }
                ?.map { CommonImg(url = it, authType = model.authType) } as? ArrayList<CommonImg>
        )

        // This listener gets the full certificate list, blanks included, with the tapped index.
        adapter.clickListener = {
            showImageViewer(urls = model?.repairCertificate ?: emptyList(), i = it)
        }

        item_settle_type.setContentOrDefault(SettleLabels.settleTypeLabel(model?.settleType))
        item_settle_way.setContentOrDefault(SettleLabels.settleWayLabel(model?.settleWay))
        item_settle_time.setContentOrDefault(model?.settleTime?.toDateText())

        /*修改UI*/
        if (model?.status == ClueStatus.TO_APPLY.getCode()) {
            if (model?.rejectReason.isNullOrEmpty()) {
                item_reason.visibility = View.GONE
                layout_re_submit.visibility = View.VISIBLE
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
            btn_submit.text = "提交维修资料"
        } else if (model?.status == ClueStatus.TO_AUDIT.getCode()) {
            item_reason.visibility = View.GONE
            layout_re_submit.visibility = View.VISIBLE
            layout_amount_content.visibility = View.VISIBLE
            layout_settle_time_content.visibility = View.GONE
            item_submit_person.visibility = View.VISIBLE
            item_submit_time.visibility = View.VISIBLE
            btn_submit.text = "编辑维修资料"
        } else if (model?.status == ClueStatus.TO_SETTLE.getCode()) {
            item_reason.visibility = View.GONE
            layout_re_submit.visibility = View.GONE
            layout_amount_content.visibility = View.VISIBLE
            layout_settle_time_content.visibility = View.VISIBLE
            // In TO_SETTLE the settlement section is visible but its time row is hidden.
            item_settle_time.visibility = View.GONE
            item_submit_person.visibility = View.VISIBLE
            item_submit_time.visibility = View.VISIBLE
        } else if (model?.status == ClueStatus.SETTLED.getCode()) {
            item_reason.visibility = View.GONE
            layout_re_submit.visibility = View.GONE
            layout_amount_content.visibility = View.VISIBLE
            layout_settle_time_content.visibility = View.VISIBLE
            item_submit_person.visibility = View.VISIBLE
            item_submit_time.visibility = View.VISIBLE
        } else {
            item_reason.visibility = View.GONE
            layout_re_submit.visibility = View.GONE
            layout_amount_content.visibility = View.GONE
            layout_settle_time_content.visibility = View.GONE
            item_submit_person.visibility = View.GONE
            item_submit_time.visibility = View.GONE
        }
    }

    /**
     * Maps the verification code to a label. Any other value, or null, gives null, so the row
     * falls back to its default.
     */
    private fun verificationTypeLabel(label: String?): String? {
        return when (label) {
            "SCAN" -> "扫码核销"
            "INPUT" -> "输码核销"
            else -> null
        }
    }

    /*图片查看*/
    private fun showImageViewer(urls: List<String>, i: Int) {
        // Built inside the coroutine and handed to the previewer only after every URL has been
        // resolved.
        val list = ArrayList<String>()
        // toCommonImgs marks every entry private, and it returns null for an empty list, so
        // forEach then does nothing.
        val urlList = toCommonImgs(urls = urls)
        GlobalScope.launch {
            urlList?.forEach { item ->
                if (item.authType == OwnershipType.PRIVATE.label) {
                    // A failed signing adds an empty string instead of skipping the entry. That
                    // keeps the list the same length as urls, so index i still points at the
                    // tapped image.
                    list.add(AliOssHelper.generateSignUrl(item.url) ?: "")
                } else {
                    list.add(Uri.parse(AliOssHelper.generatePublicUrl(item.url) ?: "").toString())
                }
            }

            ImagePreviewer.getInstance()
                .setContext(this@RepairSubsidyDetailActivity)
                .setIndex(i)
                .setImageList(list)
                .showDownload(false)
                .start()
        }
    }

    private fun toCommonImgs(urls: List<String>?): ArrayList<CommonImg>? {
        val commonImgs = ArrayList<CommonImg>()

        // commonImgs is allocated before this check, but a null or empty input returns null rather
        // than an empty list.
        if (urls.isNullOrEmpty()) return null

        urls.let { list ->
            list.forEach { item ->
                val commonImg = CommonImg()
                commonImg.url = item
                commonImg.authType = OwnershipType.PRIVATE.label
                commonImgs.add(commonImg)
            }
        }
        return commonImgs
    }
}
