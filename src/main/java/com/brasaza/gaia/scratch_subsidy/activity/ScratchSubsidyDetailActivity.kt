/*
 * Shows one scratch-subsidy application record. It reads an id from the launch bundle, asks
 * ScratchSubsidyVM for the detail, and renders the result once detailState reports Loaded.
 * initView wires the fixed controls, initData issues the request, and initObserver sends load
 * states to the refresh spinner and bindModel, and turns LiveDataBus events into new requests.
 * bindModel is the only writer of the model field, which the submit button later parcels into
 * ScratchSubsidyApplyActivity. It also chooses which sections and which button text suit the
 * record's status. Repair photos are listed through CommonImgAdapter and previewed either in
 * PhotoPreviewActivity or in a gallery of signed URLs.
 */
package com.brasaza.gaia.scratch_subsidy.activity

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.activity.PhotoPreviewActivity
import com.brasaza.gaia.appointment.adapter.CommonImgAdapter
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.AliOssHelper
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.widget.GaiaButton
import com.brasaza.gaia.core.widget.SimpleTxtLineView
import com.brasaza.gaia.core.widget.VinTxtLineView
import com.brasaza.gaia.scratch_subsidy.model.ScratchSubsidyModel
import com.brasaza.gaia.scratch_subsidy.viewmodel.ScratchSubsidyVM
import com.brasaza.gaia.search_info.activity.SearchVehicleDetailActivity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import unnamed.AnalyticsTracker
import unnamed.AppHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.SettleLabels
import unnamed.ImagePreviewer
import unnamed.ListDividerDecoration
import unnamed.OwnershipType
import unnamed.ProcessStatus
import unnamed.LiveDataBus
import unnamed.ToastHelper
import unnamed.getViewModel
import unnamed.NumberUtils.roundString
import unnamed.StringUtils.suffixOrFallback
import unnamed.DateUtils.toDateText
import unnamed.DateUtils.toDateTimeText

/**
 * 刮蹭补贴申请 - 详情页
 */
class ScratchSubsidyDetailActivity : BaseActivity() {

    companion object {}

    override val layoutId: Int = R.layout.activity_scratch_detail

    /**
     * Null when the extra is absent; it is passed unchanged to every detail request, including
     * pull-to-refresh and LiveDataBus reloads.
     */
    private val scratchId: String? by lazy {
        bundle.getString("INTENT_KEY_OF_SCRATCH_ID")
    }
    /**
     * Shared by the record-number copy and the VIN copy actions.
     */
    private val clipboardManager: ClipboardManager by lazy {
        getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }
    private val viewModel: ScratchSubsidyVM by lazy {
        getViewModel(ScratchSubsidyVM::class, null, null)
    }
    /**
     * Holds the last record delivered by detailState. It is null until the first successful load,
     * and until then the submit button parcels null and logs the default commit event.
     */
    private var model: ScratchSubsidyModel? = null

    /**
     * Item taps open PhotoPreviewActivity with only the tapped image. The cast relies on the
     * adapter data being the CommonImg list that bindModel sets.
     */
    private val imageAdapter by lazy {
        CommonImgAdapter().apply {
            setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
                override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
                    val currImg = data[position] as CommonImg
                    PhotoPreviewActivity.start(this@ScratchSubsidyDetailActivity, currImg)
                }
            })
        }
    }

    override fun initView() {
        super.initView()
        toolbarConfig.apply {
            title = "刮蹭补贴申请详情"
            refresh()
        }

        // 下拉刷新
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener {
            // Pull-to-refresh reuses initData, so a refresh sends the same detail request with the
            // same id. The spinner is stopped by the detailState observer, not here.
            initData()
        }

        // 初始化图片列表
        findViewById<RecyclerView>(R.id.recycler_view_picture).adapter = imageAdapter
        // Converts 8dp to pixels for the current screen to space the photos, e.g. 24px at density
        // 3.0.
        val listImgDividerPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
        findViewById<RecyclerView>(R.id.recycler_view_picture).addItemDecoration(ListDividerDecoration(listImgDividerPx))

        findViewById<SimpleTxtLineView>(R.id.item_record_id).apply {
            setDescriptionSize(12f)
            setDescriptionColor(R.color.primary_c1)
            // Copies the shown record number and shows a toast only when it is non-empty. The
            // analytics event fires on every tap, even when nothing was copied.
            setDescriptionClickListener {
                getContent()
                .takeIf { it.isNotEmpty() }
                ?.let { clipData ->
                    val clip = ClipData.newPlainText("Label", clipData)
                    clipboardManager.setPrimaryClip(clip)
                    ToastHelper.show("复制成功")
                }
                AnalyticsTracker.track("app_no_worry_scratch", "app_no_worry_scratch_page", "app_click_no_worry_scratch_copy")
            }
        }

        // Debounces the button. The window and the last accepted tap time live in this closure,
        // and lastClick starts at 0, so the first tap always passes. Example: a tap accepted at
        // 5000 ms followed by a tap at 5600 ms gives 600 ≤ 1000, so the second tap is dropped.
        val WIDOUT_CLICK_DELTA_TIME = 1000L
        var lastClick = 0L
        findViewById<GaiaButton>(R.id.btn_submit).setOnClickListener {
            if (System.currentTimeMillis() - lastClick > WIDOUT_CLICK_DELTA_TIME) {
                lastClick = System.currentTimeMillis()
                // fromCode can give null for a missing or unknown status, and that case falls to
                // else and logs the commit event.
                when (ProcessStatus.fromCode(model?.status)) {
                    ProcessStatus.TO_AUDIT -> {
                        AnalyticsTracker.track("app_no_worry_scratch", "app_no_worry_scratch_page", "app_click_no_worry_scratch_editor")
                    }
                    ProcessStatus.REJECT -> {
                        AnalyticsTracker.track("app_no_worry_scratch", "app_no_worry_scratch_page", "app_click_no_worry_scratch_re_commit")
                    }
                    else -> {
                        AnalyticsTracker.track("app_no_worry_scratch", "app_no_worry_scratch_page", "app_click_no_worry_scratch_commit")
                    }
                }
                // The apply screen receives the whole current model. The re-submit flag is added
                // only when a reject reason exists; otherwise the key is absent rather than false.
                val bundle = Bundle().apply {
                    putParcelable("KEY_SCRATCH_MODEL", model)
                    if (!model?.rejectReason.isNullOrEmpty()) {
                        putBoolean("KEY_OF_IS_RE_SUBMIT", true)
                    }
                }
                startActivity(Intent(this, ScratchSubsidyApplyActivity::class.java).apply {
                    putExtra("KEY_OF_PARA_BUNDLE", bundle)
                })
            }
        }
        findViewById<SimpleTxtLineView>(R.id.item_status).setViewBackgroundColor(R.color.bg_1)
        findViewById<SimpleTxtLineView>(R.id.item_reason).setViewBackgroundColor(R.color.bg_1)

        // Logged once per initView call as the page's detail event.
        AnalyticsTracker.track(
            "app_no_worry_scratch",
            "app_no_worry_scratch_page",
            "app_click_no_worry_scratch_detail"
        )
    }

    override fun initData() {
        super.initData()
        // Also reached from pull-to-refresh and from LiveDataBus. Results come back only through
        // detailState.
        viewModel.getScratchDetail(this.scratchId)
    }

    @SuppressLint("SetTextI18n")
    override fun initObserver() {
        super.initObserver()

        // 详情
        observe(viewModel.detailState) {
            // Each state keeps the refresh spinner in step: Loading shows it, while Loaded and
            // LoadError hide it. Only Loaded calls showNormal and rebinds, so an error leaves the
            // previous content on screen.
            if (it is LoadState.Loading) {
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = true
            }
            if (it is LoadState.Loaded) {
                showNormal()
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
                val model  = it.data<ScratchSubsidyModel>()
                bindModel(model)
            }
            if (it is LoadState.LoadError) {
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
            }
        }

        // 刷新列表
        observe(LiveDataBus.liveData) {
            // Any LiveDataBus emission reloads this record with the same id, whatever page sent it.
            viewModel.getScratchDetail(this.scratchId)
        }
    }

    /**
     * Copies each field of the record into its row, then sets section visibility by status. It
     * runs on every Loaded state, and any view that a status branch does not touch keeps whatever
     * the previous bind left.
     */
    @SuppressLint("SetTextI18n")
    private fun bindModel(model: ScratchSubsidyModel?) {
        // Stored before any view work, so the submit button reads the record now being shown.
        this.model = model
        // 状态
        findViewById<SimpleTxtLineView>(R.id.item_status).setContentOrDefault(ProcessStatus.fromCode(model?.status)?.label)
        // The colour is applied only when fromCode resolves a status that has a colour; otherwise
        // the row keeps its earlier text colour.
        ProcessStatus.fromCode(model?.status)?.color?.also {
            findViewById<SimpleTxtLineView>(R.id.item_status).setContentColorInt(it)
        }
        // 拒绝原因
        findViewById<SimpleTxtLineView>(R.id.item_reason).setValueLines(false)
        findViewById<SimpleTxtLineView>(R.id.item_reason).setContentOrDefault(model?.rejectReason)
        findViewById<SimpleTxtLineView>(R.id.item_reason).setContentColorInt(ContextCompat.getColor(AppHelper.context!!, R.color.red_2))

        // 申请记录编号
        findViewById<SimpleTxtLineView>(R.id.item_record_id).setValueLines(false)
        findViewById<SimpleTxtLineView>(R.id.item_record_id).setContentOrDefault(model?.recordNo)


        // 提交人员
        val submit_person = if (model?.submitterName.isNullOrEmpty()) {
            model?.submitterPhone.toString()
        } else "${model?.submitterName} ${model?.submitterPhone}"
        findViewById<SimpleTxtLineView>(R.id.item_submit_person).setValueLines(false)
        findViewById<SimpleTxtLineView>(R.id.item_submit_person).setContentOrDefault(submit_person)

        // 提交时间
        findViewById<SimpleTxtLineView>(R.id.item_submit_time).setContentOrDefault(model?.submitTime?.toDateTimeText())
        // VIN
        findViewById<VinTxtLineView>(R.id.item_vin).apply {
            setContent(model?.vin)
            // Reads vin from the model captured by this bind, so it copies the VIN of the record
            // shown when the listener was set. An empty or null VIN copies nothing.
            setCopyClickListener {
                model?.vin.takeIf { extV -> !extV.isNullOrEmpty() }
                    ?.let { clipData ->
                        val clip = ClipData.newPlainText("Label", clipData)
                        clipboardManager.setPrimaryClip(clip)
                        ToastHelper.show("复制成功")
                    }
            }
            // Opens the vehicle search detail for this VIN and logs the same event id as the
            // record-number copy.
            setRightIconClickListener {
                AnalyticsTracker.track("app_no_worry_scratch", "app_no_worry_scratch_page", "app_click_no_worry_scratch_copy")
                val bundle = Bundle().apply {
                    putString("KEY_OF_VIN", model?.vin)
                }
                this@ScratchSubsidyDetailActivity.startActivity(
                    Intent(this@ScratchSubsidyDetailActivity, SearchVehicleDetailActivity::class.java).apply {
                        putExtra("KEY_OF_PARA_BUNDLE", bundle)
                    })
            }
        }

        // 车牌
        findViewById<SimpleTxtLineView>(R.id.item_plate_form).setContentOrDefault(model?.plateNumber)
        // 车型
        findViewById<SimpleTxtLineView>(R.id.item_vehicle_type).setValueLines(false)
        // Brand, series and type are joined with no separator.
        findViewById<SimpleTxtLineView>(R.id.item_vehicle_type).setContentOrDefault("${model?.vehicleBrand}${model?.vehicleSerial}${model?.vehicleType}")
        // 车主
        findViewById<SimpleTxtLineView>(R.id.item_vehicle_owner).setValueLines(false)
        // trim drops the joining space when one side is empty, e.g. an empty name and "123" give
        // "123".
        findViewById<SimpleTxtLineView>(R.id.item_vehicle_owner).setContentOrDefault("${model?.vehicleOwnerName} ${model?.vehicleOwnerPhone}".trim())

        // 核销时间
        findViewById<SimpleTxtLineView>(R.id.item_check_time).setContentOrDefault(model?.checkTime?.toDateTimeText())

        // 核销方式
        findViewById<SimpleTxtLineView>(R.id.item_check_type).setContentOrDefault(getCheckTypeLabel(model?.checkType))

        // 维修费用
        findViewById<SimpleTxtLineView>(R.id.item_repair_amount).setContentOrDefault(model?.repairAmount?.roundString(2)?.suffixOrFallback(fallbackSuffix = "元"))
        // 本次可抵扣最大金额
        findViewById<TextView>(R.id.item_max_deduction).apply {
            // toInt truncates toward zero, e.g. 99.9 shows "99", and a null maximum shows 0.
            text = "本次可抵扣最大金额 ${model?.maxDeduction?.toInt() ?: 0} 元"
        }

        // 维修凭证照片
        findViewById<LinearLayout>(R.id.container_picture).visibility = if (model?.repairCertificate.isNullOrEmpty()) View.GONE else View.VISIBLE
        val commonImgList = model?.repairCertificate?.filter { it.isNotBlank() }?.map {
            CommonImg(url = it, authType = model?.authType)
        }
        // The safe cast gives null when the mapped list is not an ArrayList or when
        // repairCertificate is null, and setNewData then receives null.
        imageAdapter.setNewData(commonImgList as? ArrayList<CommonImg>)
        // This preview path gets the unfiltered URL list, with the tapped adapter position as the
        // start index.
        imageAdapter.clickListener = { position ->
            lookImageView(model?.repairCertificate ?: emptyList(), position)
        }

        // 结算方式
        findViewById<SimpleTxtLineView>(R.id.item_settle_type).setContentOrDefault(SettleLabels.settleTypeLabel(model?.settleType))
        // 结算账户
        findViewById<SimpleTxtLineView>(R.id.item_settle_way).setContentOrDefault(SettleLabels.settleWayLabel(model?.settleWay))
        // 结算时间
        findViewById<SimpleTxtLineView>(R.id.item_settle_time).setContentOrDefault(model?.settleTime?.toDateText())

        // 重新提交
        when(model?.status) {
            // With no reject reason, TO_APPLY is a fresh draft: only the submit section shows, and
            // the amount, settlement and submitter rows are hidden. With a reason it shows the
            // reason, the amounts and the submitter rows.
            ProcessStatus.TO_APPLY.code -> {
                if (model?.rejectReason.isNullOrEmpty()) { // 如果为待提交无原因 只显示提交按钮
                    findViewById<View>(R.id.item_reason).visibility = View.GONE // 新提交是没有拒绝原因
                    findViewById<View>(R.id.layout_re_submit).visibility = View.VISIBLE
                    findViewById<View>(R.id.layout_amount_content).visibility = View.GONE
                    findViewById<View>(R.id.layout_settle_time_content).visibility = View.GONE
                    findViewById<View>(R.id.item_submit_person).visibility = View.GONE
                    findViewById<View>(R.id.item_submit_time).visibility = View.GONE
                } else {
                    findViewById<View>(R.id.item_reason).visibility = View.VISIBLE
                    findViewById<View>(R.id.layout_re_submit).visibility = View.VISIBLE
                    findViewById<View>(R.id.layout_amount_content).visibility = View.VISIBLE
                    findViewById<View>(R.id.layout_settle_time_content).visibility = View.GONE
                    findViewById<View>(R.id.item_submit_person).visibility = View.VISIBLE
                    findViewById<View>(R.id.item_submit_time).visibility = View.VISIBLE
                }
                findViewById<GaiaButton>(R.id.btn_submit).text = "提交维修资料"
            }
            // TO_AUDIT keeps the submit section and changes the button text to editing.
            ProcessStatus.TO_AUDIT.code -> {
                findViewById<View>(R.id.item_reason).visibility = View.GONE
                findViewById<View>(R.id.layout_re_submit).visibility = View.VISIBLE
                findViewById<View>(R.id.layout_amount_content).visibility = View.VISIBLE
                findViewById<View>(R.id.layout_settle_time_content).visibility = View.GONE

                findViewById<View>(R.id.item_submit_person).visibility = View.VISIBLE
                findViewById<View>(R.id.item_submit_time).visibility = View.VISIBLE

                findViewById<GaiaButton>(R.id.btn_submit).text = "编辑维修资料"
            }
            // TO_SETTLE shows the settlement block but hides its settle-time row. The submit
            // section is hidden, so the button text is left unchanged.
            ProcessStatus.TO_SETTLE.code -> {
                findViewById<View>(R.id.item_reason).visibility = View.GONE
                findViewById<View>(R.id.layout_re_submit).visibility = View.GONE
                findViewById<View>(R.id.layout_amount_content).visibility = View.VISIBLE
                findViewById<View>(R.id.layout_settle_time_content).visibility = View.VISIBLE
                findViewById<View>(R.id.item_settle_time).visibility = View.GONE
                findViewById<View>(R.id.item_submit_person).visibility = View.VISIBLE
                findViewById<View>(R.id.item_submit_time).visibility = View.VISIBLE
            }
            // SETTLED shows the amount and settlement blocks and hides the submit section.
            ProcessStatus.SETTLED.code -> {
                findViewById<View>(R.id.item_reason).visibility = View.GONE
                findViewById<View>(R.id.layout_re_submit).visibility = View.GONE
                findViewById<View>(R.id.layout_amount_content).visibility = View.VISIBLE
                findViewById<View>(R.id.layout_settle_time_content).visibility = View.VISIBLE
                findViewById<View>(R.id.item_submit_person).visibility = View.VISIBLE
                findViewById<View>(R.id.item_submit_time).visibility = View.VISIBLE
            }
            else -> {
                // A null or unknown status hides every section that depends on status.
                findViewById<View>(R.id.item_reason).visibility = View.GONE
                findViewById<View>(R.id.layout_re_submit).visibility = View.GONE
                findViewById<View>(R.id.layout_amount_content).visibility = View.GONE
                findViewById<View>(R.id.layout_settle_time_content).visibility = View.GONE
                findViewById<View>(R.id.item_submit_person).visibility = View.GONE
                findViewById<View>(R.id.item_submit_time).visibility = View.GONE
            }
        }
    }

    /**
     * 核销方式
     */
    private fun getCheckTypeLabel(checkType: String?): String? {
        // Maps the check-type code to its display label. Any other code, including null, yields
        // null for the row.
        return when(checkType) {
            /**扫码核销*/
            "SCAN" -> {
                "扫码核销"
            }
            /**输码核销*/
            "INPUT" -> {
                "输码核销"
            }
            else -> {
                null
            }
        }
    }

    /**
     * Builds the preview URLs in a GlobalScope coroutine on Dispatchers.Default, off the main
     * thread. The previewer is then started from there with this activity as context.
     */
    private fun lookImageView(commonImgs: List<String>, idx: Int) {
        val imgUrls = ArrayList<String>()
        val currImgList = commonImgs.toCommonImgs()
        GlobalScope.launch {
            // toCommonImgs returns null only for an empty list. In that case the previewer opens
            // with an empty URL list at the given index.
            if (currImgList == null) {
                ImagePreviewer.getInstance()
                    .setContext(this@ScratchSubsidyDetailActivity)
                    .setIndex(idx)
                    .setImageList(imgUrls)
                    .enablePreview(false)
                    .start()
                return@launch
            }
            // toCommonImgs tags every image PRIVATE, so each image takes the signed-URL branch
            // here. A failed signing adds an empty string, which keeps list positions matched to
            // idx.
            currImgList.forEach { img ->
                val isPrivateOrEmpty = (img.authType == OwnershipType.PRIVATE.label)
                if (isPrivateOrEmpty) {
                    val signUrl = AliOssHelper.generateSignUrl(img.url) ?: ""
                    imgUrls.add(signUrl)
                }
                // Reached only for auth types other than private. The public URL is passed through
                // Uri.parse and back to a string before it is added.
                if (!isPrivateOrEmpty) {
                    val tmpUrl = AliOssHelper.generatePublicUrl(img.url) ?: ""
                    imgUrls.add(Uri.parse(tmpUrl).toString())
                }
            }
            ImagePreviewer.getInstance()
                .setContext(this@ScratchSubsidyDetailActivity)
                .setIndex(idx)
                .setImageList(imgUrls)
                .enablePreview(false)
                .start()
        }
    }

    /**
     * Wraps each URL in a CommonImg with the PRIVATE auth type, so lookImageView signs every one.
     * An empty input gives null rather than an empty list.
     */
    private fun List<String>.toCommonImgs(): ArrayList<CommonImg>? {
        if (this.isEmpty()) {
            return null
        }
        return ArrayList<CommonImg>().apply {
            this@toCommonImgs.forEach { imgUrl ->
                val commonImg = CommonImg().apply {
                    url = imgUrl
                    authType = OwnershipType.PRIVATE.label // 获取图片时使用的授权类型
                }
                add(commonImg)
            }
        }
    }
}
