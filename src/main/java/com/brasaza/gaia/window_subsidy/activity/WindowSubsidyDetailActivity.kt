/*
 * Shows the details of one window-subsidy application, fetched by the id passed in the launch
 * bundle. initView wires up the refresh, copy, submit and image listeners. initData asks
 * WindowSubsidyVM for the detail, and initObserver feeds each load state back into the screen.
 * bindModel fills every row, keeps the loaded model for the submit button and shows or hides
 * sections by audit status. Tapping a certificate image resolves its OSS URLs in a coroutine
 * before the image previewer opens.
 */
package com.brasaza.gaia.window_subsidy.activity

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import androidx.core.content.ContextCompat
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.activity.PhotoPreviewActivity
import com.brasaza.gaia.appointment.adapter.CommonImgAdapter
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.AliOssHelper
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.search_info.activity.SearchVehicleDetailActivity
import com.brasaza.gaia.window_subsidy.model.WindowSubsidyModel
import com.brasaza.gaia.window_subsidy.viewmodel.WindowSubsidyVM
import kotlinx.android.synthetic.main.activity_window_subsidy_detail.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.AnalyticsTracker
import unnamed.AppHelper
import unnamed.ListDividerDecoration
import unnamed.OwnershipType
import unnamed.ImagePreviewer
import unnamed.SettleLabels
import unnamed.SubsidyAuditStatus
import unnamed.TimestampHolder2
import unnamed.allValues
import unnamed.ToastHelper
import unnamed.NumberUtils.roundString
import unnamed.setVisible
import unnamed.singleClick
import unnamed.StringUtils.suffixOrFallback
import unnamed.DateUtils.toDateText
import unnamed.DateUtils.toDateTimeText

/**
 * 车窗补贴详情页
 */
class WindowSubsidyDetailActivity : BaseActivity() {

    /**
     * Read lazily from the launch bundle under INTENT_KEY_OF_WINDOW_ID, so it can be null if the
     * caller left it out. The same value is reused for every reload: the initial load,
     * pull-to-refresh and the submission timestamp observer.
     */
    private val windowId by lazy {
        bundle.getString(WindowSubsidyDetailActivity.INTENT_KEY_OF_WINDOW_ID)
    }

    /**
     * Shared by the record-number copy action and the VIN copy action.
     */
    private val clipboardManager by lazy {
        getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    private val viewModel: WindowSubsidyVM by viewModel()

    /**
     * Holds the last detail passed to bindModel and stays null until the first Loaded state. The
     * submit button reads its status and rejectReason at tap time.
     */
    private var model: WindowSubsidyModel? = null

    override val layoutId: Int = R.layout.activity_window_subsidy_detail

    override fun initView() {
        super.initView()
        toolbarConfig.title = "车窗补贴申请详情"
        toolbarConfig.refresh()

        // Pull-to-refresh just repeats initData. The spinner is switched off by the
        // windowDetailState observer, not here.
        swipe_refresh_layout.setOnRefreshListener {
            initData()
        }

        recycler_view_picture.adapter = adapter
        // The 8dp gap is converted to pixels for the current screen; at density 3 it becomes 24px.
        recycler_view_picture.addItemDecoration(
            ListDividerDecoration(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    8f,
                    resources.displayMetrics
                ).toInt()
            )
        )

        //编码
        item_record_id.apply {
            setDescriptionSize(12f)
            setDescriptionColor(R.color.primary_c1)
            // Copies only when the record number is non-empty, but the analytics event below is
            // sent on every tap.
            setDescriptionClickListener {
                val text = item_record_id.getContent()
                if (text.isNotEmpty()) {
                    val clipData = ClipData.newPlainText("Label", text)
                    clipboardManager.setPrimaryClip(clipData)
                    ToastHelper.show("复制成功")
                }
                AnalyticsTracker.track(
                    "app_no_worry_window",
                    "app_no_worry_window_page",
                    "app_click_no_worry_window_copy",
                )
            }
        }
        //提交按钮
        btn_submit.singleClick {
            // The status code picks the analytics event. TO_AUDIT gives the edit code, REJECT
            // gives the re-commit code, and any other result of fromCode gives the plain commit
            // code.
            val status = SubsidyAuditStatus.fromCode(model?.status)
            val signCode = when (status) {
                SubsidyAuditStatus.TO_AUDIT -> {
                    "app_click_no_worry_window_editor"
                }
                SubsidyAuditStatus.REJECT -> {
                    "app_click_no_worry_window_re_commit"
                }
                else -> {
                    "app_click_no_worry_window_commit"
                }
            }
            AnalyticsTracker.track(
                "app_no_worry_window",
                "app_no_worry_window_page",
                signCode,
            )
            // The apply screen receives the currently bound model, which is null if no detail has
            // loaded yet.
            val bundle = Bundle().apply {
                putParcelable("KEY_WINDOW_MODEL", model)
            }
            // The re-submit flag is added only when a non-empty reject reason exists; otherwise
            // the key is absent rather than false.
            if (!model?.rejectReason.isNullOrEmpty()) {
                bundle.putBoolean("KEY_OF_IS_RE_SUBMIT", true)
            }
            launch<WindowSubsidyApplyActivity>(bundle = bundle)
        }

        // The status and reason rows get the bg_1 background once here, and it is not changed in
        // bindModel.
        item_status.setViewBackgroundColor(R.color.bg_1)
        item_reason.setViewBackgroundColor(R.color.bg_1)

        //埋点
        AnalyticsTracker.track(
            "app_no_worry_window",
            "app_no_worry_window_page",
            "app_click_no_worry_window_detail",
        )
    }

    override fun initData() {
        super.initData()
        // The result does not come back here; it arrives through the windowDetailState observer
        // set up in initObserver.
        viewModel.getWindowDetail(windowId)
    }

    @SuppressLint("SetTextI18n")
    override fun initObserver() {
        super.initObserver()
        // Loading turns the spinner on. Loaded shows the normal view, stops the spinner and binds
        // the data. LoadError only stops the spinner, so whatever was bound earlier stays on
        // screen.
        observe(viewModel.windowDetailState) {
            if (it is LoadState.Loading) {
                swipe_refresh_layout.isRefreshing = true
            }
            if (it is LoadState.Loaded) {
                showNormal()
                swipe_refresh_layout.isRefreshing = false
                bindModel(it.data())
            }
            if (it is LoadState.LoadError) {
                swipe_refresh_layout.isRefreshing = false
            }
        }
        // Each new timestamp value reloads the detail for the same windowId; read without taking it from the list,
        // which reloads on the same single-consumer event.
        observe(TimestampHolder2.windowSubmitted.allValues()) {
            viewModel.getWindowDetail(windowId)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun bindModel(it: WindowSubsidyModel?) {
        // Stored first so the submit button always acts on the most recently bound detail.
        model = it
        // Label and color both come from fromCode. The color is applied only when one is found, so
        // an unknown status leaves the row's previous color in place.
        item_status.setContentOrDefault(SubsidyAuditStatus.fromCode(it?.status)?.label)
        SubsidyAuditStatus.fromCode(it?.status)?.color?.let { it1 ->
            item_status.setContentColorInt(it1)
        }
        item_reason.setValueLines(false)
        item_reason.setContentOrDefault(it?.rejectReason)
        item_reason.setContentColorInt(ContextCompat.getColor(AppHelper.context!!, R.color.red_2))
        item_record_id.setValueLines(false)
        item_record_id.setContentOrDefault(it?.recordNo)
        // When a name exists, the text is name, a space and phone, for example "Li 138...".
        // Otherwise the phone's toString is shown alone.
        val submitPerson = if (it?.submitterName.isNullOrEmpty()) {
            it?.submitterPhone.toString()
        } else {
            "${it?.submitterName} ${it?.submitterPhone}"
        }
        item_submit_person.setValueLines(false)
        item_submit_person.setContentOrDefault(submitPerson)
        item_submit_time.setContentOrDefault(it?.submitTime?.toDateTimeText())
        item_vin.apply {
            setContent(it?.vin)
            // The lambda captures this bind's model, so a later bindModel call replaces the
            // listener with the new VIN.
            setCopyClickListener {
                val vin = it?.vin
                if (!vin.isNullOrEmpty()) {
                    val clipData = ClipData.newPlainText("Label", vin)
                    clipboardManager.setPrimaryClip(clipData)
                    ToastHelper.show("复制成功")
                }
            }
            // Opens the vehicle detail search with this VIN under KEY_OF_VIN and records the copy
            // event code first.
            setRightIconClickListener {
                AnalyticsTracker.track(
                    "app_no_worry_window",
                    "app_no_worry_window_page",
                    "app_click_no_worry_window_copy",
                )
                launch<SearchVehicleDetailActivity>(bundle =
                    Bundle().apply {
                        putString("KEY_OF_VIN", it?.vin)
                    }
                )
            }
        }
        item_plate_form.setContentOrDefault(it?.plateNumber)
        item_vehicle_type.setValueLines(false)
        // Brand, series and type are joined with no separator between them.
        item_vehicle_type.setContentOrDefault("${it?.vehicleBrand}${it?.vehicleSerial}${it?.vehicleType}")

        item_vehicle_owner.setValueLines(false)
        // trim strips the joining space when either end is empty, so a name with no phone shows
        // without a trailing space.
        item_vehicle_owner.setContentOrDefault("${it?.vehicleOwnerName} ${it?.vehicleOwnerPhone}".trim())
        item_check_time.setContentOrDefault(it?.checkTime?.toDateTimeText())
        item_check_type.setContentOrDefault(checkTypeLabel(it?.checkType))
        // The amount is rounded to two decimals by roundString, then passed through
        // suffixOrFallback with the yuan unit.
        item_repair_amount.setContentOrDefault(
            it?.repairAmount?.roundString(2)?.suffixOrFallback(fallbackSuffix = "元")
        )
        // toInt truncates, so 12.9 shows as 12; a null maximum shows as 0.
        item_max_deduction.text = "本次可抵扣最大金额 ${it?.maxDeduction?.toInt() ?: 0} 元"
        // The picture section is hidden when the certificate list is null or empty.
        container_picture.setVisible(!it?.repairCertificate.isNullOrEmpty())
        // Blank URLs are dropped before display, and each image carries the model's authType.
        adapter.setNewData(it?.repairCertificate?.filterNot { it.isBlank() }?.map {itT ->
            CommonImg(
                url = itT,
                authType = it?.authType,
            )
        } as? ArrayList<CommonImg>)
        // The tapped position is used as an index into the unfiltered certificate list.
        adapter.clickListener = { position ->
            lookImageView(
                urls = it?.repairCertificate ?: emptyList(),
                position = position
            )
        }
        item_settle_type.setContentOrDefault(SettleLabels.settleTypeLabel(it?.settleType))
        item_settle_way.setContentOrDefault(SettleLabels.settleWayLabel(it?.settleWay))
        item_settle_time.setContentOrDefault(it?.settleTime?.toDateText())
        // This block decides section visibility per status. TO_APPLY splits on whether a reject
        // reason exists. Only TO_APPLY and TO_AUDIT set the button text; the other statuses hide
        // layout_re_submit instead.
        when (it?.status) {
            SubsidyAuditStatus.TO_APPLY.code -> {
                if (it?.rejectReason.isNullOrEmpty()) {
                    //待申报：无拒绝原因
                    item_reason.setVisible(false)
                    layout_re_submit.setVisible(true)
                    layout_amount_content.setVisible(false)
                    layout_settle_time_content.setVisible(false)
                    item_submit_person.setVisible(false)
                    item_submit_time.setVisible(false)
                } else {
                    //待申报：有拒绝原因
                    item_reason.setVisible(true)
                    layout_re_submit.setVisible(true)
                    layout_amount_content.setVisible(true)
                    layout_settle_time_content.setVisible(false)
                    item_submit_person.setVisible(true)
                    item_submit_time.setVisible(true)
                }
                btn_submit.setText("提交维修资料")
            }
            SubsidyAuditStatus.TO_AUDIT.code -> {
                //待审核
                item_reason.setVisible(false)
                layout_re_submit.setVisible(true)
                layout_amount_content.setVisible(true)
                layout_settle_time_content.setVisible(false)
                item_submit_person.setVisible(true)
                item_submit_time.setVisible(true)
                btn_submit.setText("编辑维修资料")
            }
            SubsidyAuditStatus.TO_SETTLE.code -> {
                //待结算
                item_reason.setVisible(false)
                layout_re_submit.setVisible(false)
                layout_amount_content.setVisible(true)
                layout_settle_time_content.setVisible(true)
                // In TO_SETTLE the settle section is shown, but its settle-time row is hidden.
                item_settle_time.setVisible(false)
                item_submit_person.setVisible(true)
                item_submit_time.setVisible(true)
            }
            SubsidyAuditStatus.SETTLED.code -> {
                //已结算
                item_reason.setVisible(false)
                layout_re_submit.setVisible(false)
                layout_amount_content.setVisible(true)
                layout_settle_time_content.setVisible(true)
                item_submit_person.setVisible(true)
                item_submit_time.setVisible(true)
            }
            else -> {
                // A null or unrecognised status hides every optional section.
                item_reason.setVisible(false)
                layout_re_submit.setVisible(false)
                layout_amount_content.setVisible(false)
                layout_settle_time_content.setVisible(false)
                item_submit_person.setVisible(false)
                item_submit_time.setVisible(false)
            }
        }
    }

    /**
     * Maps the two known check codes to labels; any other value, including null, returns null, and
     * that null goes to setContentOrDefault.
     */
    private fun checkTypeLabel(checkType: String?): String? {
        return when (checkType) {
            "SCAN" -> "扫码核销"
            "INPUT" -> "输码核销"
            else -> null
        }
    }

    /**
     * Built lazily on first access from initView. An item tap opens PhotoPreviewActivity with that
     * item's CommonImg.
     */
    private val adapter by lazy {
        CommonImgAdapter().apply {
            setOnItemClickListener { _, _, position ->
                PhotoPreviewActivity.start(this@WindowSubsidyDetailActivity, this.data[position])
            }
        }
    }

    /**
     * Converts the URLs, resolves each one through AliOssHelper inside a GlobalScope coroutine,
     * then starts ImagePreviewer at the tapped position with deletion hidden. An empty or null
     * list opens the previewer with an empty list.
     */
    private fun lookImageView(urls: List<String>, position: Int) {
        val imgUrls = ArrayList<String>()
        val cos = toCommonImgs(urls)
        GlobalScope.launch {
            if (cos == null) {
                ImagePreviewer.getInstance()
                    .setContext(this@WindowSubsidyDetailActivity)
                    .setIndex(position)
                    .setImageList(imgUrls)
                    .showDelete(false)
                    .start()
            } else {
                for (item in cos) {
                    // Private images get a signed URL and the rest get a public URL. A null result
                    // is added as an empty string so every input still has one entry and the
                    // preview index stays aligned.
                    if (item.authType == OwnershipType.PRIVATE.label) {
                        val url = AliOssHelper.generateSignUrl(item.url)
                        imgUrls.add(url ?: "")
                    }
                    if (item.authType != OwnershipType.PRIVATE.label) {
                        val url = AliOssHelper.generatePublicUrl(item.url)
                        imgUrls.add(Uri.parse(url ?: "").toString())
                    }
                }
                ImagePreviewer.getInstance()
                    .setContext(this@WindowSubsidyDetailActivity)
                    .setIndex(position)
                    .setImageList(imgUrls)
                    .showDelete(false)
                    .start()
            }
        }
    }

    /**
     * Returns null for a null or empty list. Otherwise each URL becomes a CommonImg whose authType
     * is set to the PRIVATE label.
     */
    private fun toCommonImgs(list: List<String>?): ArrayList<CommonImg>? {
        return if (list.isNullOrEmpty()) {
            null
        } else {
            list.mapTo(arrayListOf()) {
                CommonImg().apply {
                    url = it
                    authType = OwnershipType.PRIVATE.label
                }
            }
        }
    }


    companion object {
        /**
         * The bundle key that the windowId property reads.
         */
        const val INTENT_KEY_OF_WINDOW_ID = "INTENT_KEY_OF_WINDOW_ID"
    }
}
