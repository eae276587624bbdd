/*
 * Collects and submits the repair data for a step subsidy claim: entry and exit dates, repair
 * amount, a parts waiting period, requested subsidy days and proof images. initView wires the
 * listeners and asks the view model for the claim detail. initObserver handles four LoadState
 * streams: detail, date check, amount calculation and submit. Dates picked in the dialog stay
 * pending in pickStartTime/pickEndTime until the server check succeeds, and only then move to
 * enterTime/outTime. calcDuration sets repairDays, which bounds both day fields.
 * updateSubmitEnabled recomputes the button after each edit, and canSubmit repeats fuller checks
 * with messages before submitForm sends the form.
 */
package com.brasaza.gaia.step_subsidy.activity

import android.Manifest
import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.activity.PhotoPreviewActivity
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.extension.KAlertDialog
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.widget.GaiaButton
import com.brasaza.gaia.rescue.widget.RescueCommonItemView
import com.brasaza.gaia.step_subsidy.adapter.StepSubsidyPickImgAdapter
import com.brasaza.gaia.step_subsidy.model.StepSubsidyModel
import com.brasaza.gaia.step_subsidy.model.StepSubsidyUpdateCheckModel
import com.brasaza.gaia.step_subsidy.viewmodel.StepSubsidyVM
import com.yanzhenjie.album.api.widget.Widget
import com.yanzhenjie.permission.AndPermission
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.AlbumWrapper
import unnamed.AnalyticsTracker
import unnamed.DeadlineHolder
import unnamed.PermissionDeniedAction
import unnamed.SelectDateDialog
import unnamed.StringUtils
import unnamed.ToastHelper
import unnamed.DateUtils.convertDateFormat
import unnamed.hideKeyboardWithDelay
import unnamed.DateUtils.parseDate
import unnamed.postEvent
import unnamed.NumberUtils.roundDouble
import unnamed.NumberUtils.roundString
import unnamed.showHideBottomBtnByKeyboards

/**
 * Form state is spread across fields and views; the button state and validation read the views
 * directly, not a single model.
 */
class StepSubsidyApplyActivity : BaseActivity() {

    /**
     * Starts as the parcel from the launching bundle and is replaced by the detail response; its
     * id goes with every view model request.
     */
    private var model: StepSubsidyModel? = null

    /**
     * Pending range from the date dialog, held only while the server check runs; cleared on both
     * success and error.
     */
    private var pickStartTime : String?   = null
    private var pickEndTime : String?  = null

    /**
     * Confirmed range that submitForm sends; set by bindModel or by a successful date check.
     */
    private var enterTime : String?     = null
    private var outTime : String?       = null

    /**
     * Whole days from the last calcDuration that produced at least one day; stays null (or keeps
     * an older value) for shorter ranges, and the checks treat null as 0.
     */
    private var repairDays : Int?       = null // 维修天数
    /**
     * Null until a wait-period radio button becomes checked, so canSubmit can tell "not chosen"
     * apart from "no".
     */
    private var hasWaitPeriod : Boolean? = null

    /**
     * Rounded to two decimals and sent as subsidyAmount; null when no amount is known.
     */
    private var calcSubsidyAmount : String? = null // 计算得到的补贴金额

    override val layoutId: Int = R.layout.activity_apply_step_subsidy

    /**
     * One adapter instance, reached through obtainPickImgAdapter from initView, bindModel and the
     * picker callbacks.
     */
    private val pickImgAdapterLazy = lazy {
        StepSubsidyPickImgAdapter()
    }

    /**
     * Source list of images for submit; the adapter shows a filtered copy without isAdd entries.
     */
    private val imageList = ArrayList<CommonImg>()

    /// 是否重新提交
    private val reSubmitLazy by lazy {
        bundle.getBoolean("KEY_OF_IS_RE_SUBMIT", false)
    }

    /**
     * View model resolved through Koin and read lazily via obtainViewModel.
     */
    private val viewModelLazy = viewModel<StepSubsidyVM>()

    override fun initView() {
        super.initView()
        AnalyticsTracker.track(
            "app_travel_subsidy",
            "app_scratch_data_page",
            "app_click_travel_subsidy_commit_page"
        )
        toolbarConfig.apply {
            title = "提交维修资料"
        }.refresh()

        // 禁止下拉刷新
        disableRefreshLayout()
        showHideBottomBtnByKeyboards(findViewById<GaiaButton>(R.id.btn_submit))
        // Read before the detail request below, which uses its id; listeners read the field when
        // they fire, so they see the replaced model later.
        model = bundle.getParcelable("KEY_STEP_MODEL")

        findViewById<RescueCommonItemView>(R.id.item_production_date).setOnClickListener {
            // Multiple mode returns a start and end; the form is not changed here, only after
            // canUpdateState reports success.
            SelectDateDialog(SelectDateDialog.SelectMode.Multiple).apply {
                setTitle("进出厂时间")
                callback = { start, end ->
                    pickStartTime   = start
                    pickEndTime     = end
                    obtainViewModel().checkStepSubsidyCanUpdate(model?.vin, start, end, model?.id)
                }
                showDialog(supportFragmentManager)
            }
        }

        findViewById<RescueCommonItemView>(R.id.item_amount).apply {
            // Amount input; each change only recomputes the button state.
            enableAmountInput()
            setOnContentChanged {
                updateSubmitEnabled()
            }
        }

        /// 是否配件等待期
        findViewById<RadioGroup>(R.id.radio_group_status).setOnCheckedChangeListener { group, checkedId ->
            hasWaitPeriod = checkedId == R.id.radio_button_exist
            findViewById<RescueCommonItemView>(R.id.item_subsidy_wait_days).visibility =
                if (hasWaitPeriod == true) View.VISIBLE else View.GONE
            // 改变状态需要更细提交按钮状态
            updateSubmitEnabled()
        }

        // Both day fields share one handler: reject zero, warn past repairDays, refresh the
        // button.
        arrayOf<RescueCommonItemView>(
            findViewById<RescueCommonItemView>(R.id.item_subsidy_wait_days),
            findViewById<RescueCommonItemView>(R.id.item_subsidy_days)
        ).forEach { itemView ->
            itemView.enableNumberInput()
            itemView.setOnContentChanged {
                // An empty field only refreshes the button; no parsing is attempted.
                if (it.isEmpty()) {
                    updateSubmitEnabled()
                    return@setOnContentChanged
                } else {
                    // A typed 0 is cleared through a 100 ms post instead of directly inside this
                    // change callback.
                    if (it.toInt()  == 0) {
                        itemView.postDelayed( {
                            itemView.setContentText(null)
                        }, 100)
                    }
                    // Exceeding repairDays only shows a toast; the value stays, and canSubmit
                    // later blocks it.
                    if (repairDays != null && it.toInt() > repairDays!!) {
                        ToastHelper.show("不能超过维修天数，请核对修改")
                    }

                }
                updateSubmitEnabled()
            }
        }

        // Both obtainPickImgAdapter calls return the same lazy instance, so the RecyclerView and
        // the listeners share one adapter.
        val pickImgAdapter = obtainPickImgAdapter()
        findViewById<RecyclerView>(R.id.recycler_amount_view).apply {
            adapter = pickImgAdapter
        }
        setupPickImgAdapter(obtainPickImgAdapter(), imageList)

        findViewById<GaiaButton>(R.id.btn_submit).apply {
            // Disabled until updateSubmitEnabled finds the required fields filled.
            isEnabled = false
        }.setOnClickListener {
            AnalyticsTracker.track(
                "app_travel_subsidy",
                "app_scratch_data_page",
                "app_click_travel_subsidy_commit_page_ok"
            )
            // canSubmit shows the message of the first failing check and stops there.
            if (canSubmit()) {
                submitForm()
            }
        }

        // Result arrives in detailState and fills the form through bindModel.
        obtainViewModel().getStepDetail(model?.id)
    }

    @SuppressLint("SetTextI18n")
    override fun initObserver() {
        super.initObserver()
        // Submit result: success shows a toast, posts the travelSubmitted event and closes the
        // page after 1500 ms.
        observe(obtainViewModel().updateCheckState) {
            if (it is LoadState.Loading) {
                showProgress()
            }
            if (it is LoadState.Loaded) {
                dismissProgress()
                ToastHelper.show("提交成功")
                DeadlineHolder.travelSubmitted.postEvent()
                Handler().postDelayed( {
                    finish()
                }, 1500)

            }
            if (it is LoadState.LoadError) {
                dismissProgress()
                val content = it.exception?.message
                // Only this exact message gets a non-cancelable dialog whose single button closes
                // the page; any other error is a toast.
                if (content != null && content == "图片上传失败，请退出页面重新上传") {
                    val dialog = KAlertDialog.show(this) {
                        message = content
                        positiveText = "返回"
                        cancelable = false
                        canceledOnTouchOutside = false
                    }
                    dialog.onPositiveButtonClick { alert ->
                        alert.dismiss()
                        this@StepSubsidyApplyActivity.finish()
                    }
                } else {
                    ToastHelper.show(content)
                }

            }
        }

        observe(obtainViewModel().detailState) {
            if (it is LoadState.Loading) {
                showProgress()
            }
            if (it is LoadState.Loaded) {
                dismissProgress()
                // The server copy replaces the bundle model before binding.
                this.model = it.data()
                bindModel()
            }
            if (it is LoadState.LoadError) {
                dismissProgress()
                ToastHelper.show(it.exception?.message)
            }
        }

        // Date check result: success commits the pending range to enterTime/outTime, shows it and
        // its duration, then clears the pending values.
        observe(obtainViewModel().canUpdateState) {
            if (it is LoadState.Loading) {
                showProgress()
            }
            if (it is LoadState.Loaded) {
                dismissProgress()
                this.enterTime   = pickStartTime
                this.outTime     = pickEndTime
                findViewById<RescueCommonItemView>(R.id.item_production_date).apply {
                    // Both ends are converted from ISO style with zone to dotted year.month.day
                    // and joined with " - ".
                    setContentText("${pickStartTime?.convertDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", "yyyy.MM.dd")} - ${pickEndTime?.convertDateFormat("yyyy-MM-dd'T'HH:mm:ssZ","yyyy.MM.dd")}")
                }
                // calcDuration also updates repairDays, which the day fields are then checked
                // against.
                findViewById<TextView>(R.id.tv_repair_day).text = calcDuration(pickStartTime, pickEndTime)

                pickStartTime = null
                pickEndTime = null
                updateSubmitEnabled()
            }
            if (it is LoadState.LoadError) {
                // On error the pending range is dropped and the shown dates and repairDays stay as
                // they were.
                pickStartTime = null
                pickEndTime = null
                dismissProgress()
                ToastHelper.show(it.exception?.message)
            }
        }

        // Amount calculation result, requested by onDaysEdited after the subsidy days field loses
        // focus.
        observe(obtainViewModel().subsidyAmountState) {
            if (it is LoadState.Loading) {
                showProgress()
            }
            if (it is LoadState.Loaded) {
                dismissProgress()
                val amount = it.data<Double>()
                // The stored string and the shown text use the same two-decimal rounding; null
                // shows "--" and is sent as null.
                calcSubsidyAmount = if (amount == null) null else "${amount.roundDouble(2)}"
                var roundAmount = findViewById<TextView>(R.id.item_subsidy_amount)
                if (amount == null) {
                    roundAmount.text = "--"
                } else {
                    roundAmount.text = "${amount.roundDouble(2)}元"
                }
            }
            if (it is LoadState.LoadError) {
                dismissProgress()
                ToastHelper.show(it.exception?.message)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun bindModel() {
        // Dates are bound only when both ends are present; otherwise the date row and repairDays
        // are left untouched.
        if (!model?.enterTime.isNullOrEmpty() && !model?.outTime.isNullOrEmpty()) {
            findViewById<RescueCommonItemView>(R.id.item_production_date).apply {
                setContentText("${model?.enterTime?.convertDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", "yyyy.MM.dd")} - ${model?.outTime?.convertDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", "yyyy.MM.dd")}")
            }
            enterTime   = model?.enterTime
            outTime     = model?.outTime
            findViewById<TextView>(R.id.tv_repair_day).text = calcDuration(model?.enterTime, model?.outTime)

        }
        findViewById<RescueCommonItemView>(R.id.item_amount).apply {
            setContentText(model?.repairAmount?.roundString(2))
        }
        // waitDays text parsed to Int: null leaves neither button checked and hides the days row,
        // 0 checks "not exist", positive checks "exist" and shows the days; a negative value
        // changes nothing.
        when (val waitDays = model?.waitDays?.toInt()) {
            null -> {
                findViewById<RadioButton>(R.id.radio_button_exist).isChecked = false
                findViewById<RadioButton>(R.id.radio_button_not_exist).isChecked = false
                findViewById<RescueCommonItemView>(R.id.item_subsidy_wait_days).visibility = View.GONE
            }
            0 -> {
                findViewById<RadioButton>(R.id.radio_button_exist).isChecked = false
                findViewById<RadioButton>(R.id.radio_button_not_exist).isChecked = true
            }
            else -> {
                if (waitDays > 0) {
                    findViewById<RadioButton>(R.id.radio_button_exist).isChecked = true
                    findViewById<RadioButton>(R.id.radio_button_not_exist).isChecked = false
                    findViewById<RescueCommonItemView>(R.id.item_subsidy_wait_days).visibility = View.VISIBLE
                    findViewById<RescueCommonItemView>(R.id.item_subsidy_wait_days).apply {
                        setContentText(model?.waitDays)
                    }
                }
            }
        }
        findViewById<RescueCommonItemView>(R.id.item_subsidy_days).apply {
            setContentText(model?.applySubsidyDays)
        }
        // The server-side subsidy amount is shown and also kept as calcSubsidyAmount, so
        // submitting without editing the days sends it back.
        var subSidyAmount = model?.applySubsidyAmount
        calcSubsidyAmount = subSidyAmount
        findViewById<TextView>(R.id.item_subsidy_amount).apply {
            if (subSidyAmount.isNullOrEmpty()) {
                text = "--"
            } else {
                text = "${subSidyAmount.roundString(2)}元"
            }

        }

        // Each server image becomes a remote CommonImg carrying the model's authType; these are
        // appended to imageList, which is not cleared first.
        model?.repairCertificate?.forEach {
            CommonImg().apply {
                isLocal = false
                url = StringUtils.valueOrFallback(it, "")!!
                authType = model?.authType
            }.also {
                imageList.add(it)
            }
        }

        obtainPickImgAdapter().apply {
            // The adapter gets a filtered copy, so later changes to imageList need another
            // setNewData to show.
            setNewData(imageList.filter { it.isAdd.not() })
        }
        updateSubmitEnabled()
    }

    /**
     * Installs the delete, preview and pick handlers; list is the same imageList the form submits.
     */
    private fun setupPickImgAdapter(
        adapter: StepSubsidyPickImgAdapter,
        list: ArrayList<CommonImg>
    ) {
        // Starts empty; bindModel or the picker fills it later.
        adapter.setNewData(null)
        adapter.setOnItemChildClickListener { _, view, position ->
            if (view.id == R.id.iv_delete) {
                // The same position removes from both lists, so imageList and the adapter data
                // must keep the same items in the same order.
                list.removeAt(position)
                adapter.remove(position)
                updateSubmitEnabled()
            }
        }
        adapter.setOnItemClickListener { _, _, position ->
            if (adapter.data[position].isAdd) {
                requestPickImages(adapter, list)
            } else {
                PhotoPreviewActivity.Launcher.start(this@StepSubsidyApplyActivity, adapter.data[position])
            }
        }
    }


    /**
     * Asks for storage and camera permissions, then opens the album picker; denial is handed to
     * PermissionDeniedAction.
     */
    private fun requestPickImages(
        adapter: StepSubsidyPickImgAdapter,
        list: ArrayList<CommonImg>
    ) {
        // At most 15 images in total: with 3 already chosen, the picker allows 12 more.
        val max = 15 - list.filter { it.isAdd.not() }.size
        val activity = this
        AndPermission.with(activity)
            .runtime()
            .permission(
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                )
            )
            .onGranted {
                // Picked files whose thumbnail (or path) has zero length are dropped, the rest
                // become local images appended to list.
                AlbumWrapper.image(activity)
                    .multipleChoice()
                    .selectCount(max)
                    .camera(true)
                    .columnCount(4)
                    .widget(Widget.newLightBuilder(activity)
                        .title("图片选择")
                        .statusBarColor(Color.WHITE)
                        .navigationBarColor(Color.WHITE)
                        .toolBarColor(Color.WHITE)
                        .mediaItemCheckSelector(Color.BLACK, Color.parseColor("#1C7FFD"))
                        .bucketItemCheckSelector(Color.BLACK, Color.parseColor("#1C7FFD"))
                        .build())
                    .onResult { originList ->
                        originList.filter { file ->
                            File(StringUtils.valueOrFallback(file.thumbPath, file.path)).length() >0
                        }.map { file ->
                            CommonImg().apply {
                                // url prefers the thumbnail for display, while realPath prefers
                                // the original path; canSubmit checks the extension of realPath.
                                isLocal = true
                                url = StringUtils.valueOrFallback(file.thumbPath, file.path)!!
                                realPath = StringUtils.valueOrFallback(file.path, file.thumbPath)!!
                            }
                        }.also { imgs ->
                            list.addAll(imgs)
                        }
                        // Rebuilds the adapter from the whole list, then re-evaluates the button
                        // since the image count changed.
                        refreshImageList(adapter, list)
                        updateSubmitEnabled()
                    }.onCancel {

                    }
                    .start()
            }
            .onDenied(PermissionDeniedAction(activity))
            .start()
    }


    /**
     * Replaces the adapter data with list minus isAdd entries.
     */
    private fun refreshImageList(
        adapter: StepSubsidyPickImgAdapter,
        list: ArrayList<CommonImg>
    ) {
        adapter.setNewData(list.filter { img -> img.isAdd.not() })
    }

    /**
     * On touch down outside the focused EditText, the keyboard is hidden and focus cleared;
     * onDaysEdited then gets the view that lost focus, which is what triggers the subsidy amount
     * request.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            // 获得当前得到焦点的View，一般情况下就是EditText（特殊情况就是轨迹求或者实体案件会移动焦点）
            currentFocus?.apply {
                if(ev != null && isTouchOutside(this, ev)) {
                    // 清除焦点
                    hideKeyboardWithDelay()
                    clearFocus()
                    onDaysEdited(this)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Checks run in order: dates, amount, wait choice, wait days, wait days vs repairDays, subsidy
     * days, subsidy days vs repairDays, images, then image extensions.
     */
    private fun canSubmit(): Boolean {

        // 1 判断进出厂时间是否为空
        if (findViewById<RescueCommonItemView>(R.id.item_production_date).content.isEmpty()) {
            ToastHelper.show("请选择进出厂时间")
            return false
        }
        // 2 判断维修金额是否为空
        if (findViewById<RescueCommonItemView>(R.id.item_amount).content.isEmpty()) {
            ToastHelper.show("请输入维修金额")
            return false
        }
        // 3 判断配件等待期是否选择
        if (hasWaitPeriod == null) {
            ToastHelper.show("请选择是否有配件等待期")
            return false
        }
        // 3 配件等待期这一项，如果选择是，必须输入等待天数
        if (hasWaitPeriod == true &&
            findViewById<RescueCommonItemView>(R.id.item_subsidy_wait_days).content.isEmpty()) {
            ToastHelper.show("请输入配件等待天数")
            return false
        }

        //3.1 判断等待期是否超过维修天数
        if (hasWaitPeriod == true && findViewById<RescueCommonItemView>(R.id.item_subsidy_wait_days)
            .content.toInt() > (repairDays ?: 0)) {
            // With a 2 day 5 hour range repairDays is 2, so 3 wait days fail; a null repairDays
            // counts as 0 and rejects any positive value.
            ToastHelper.show("不能超过维修天数，请核对修改")
            return false;
        }

        // 3 判断申请多少天是否为空
        if (findViewById<RescueCommonItemView>(R.id.item_subsidy_days).content.isEmpty()) {
            ToastHelper.show("请输入申请补贴天数")
            return false
        }

        // 3.3 输入的天数不能超过维修天数
        if (findViewById<RescueCommonItemView>(R.id.item_subsidy_days).content.toInt() > (repairDays ?: 0)) {
            // Same bound for the subsidy days: with repairDays 2, entering 3 stops here.
            ToastHelper.show("不能超过维修天数，请核对修改")
            return false
        }


        // 4 判断产值凭证是否上传 如果维修金额为空，产值凭证可以不上传，否则必须上传
        if (findViewById<RescueCommonItemView>(R.id.item_amount).content.isNotEmpty()) {
            if (imageList.isEmpty()) {
                ToastHelper.show("请上传产值凭证")
                return false
            }
        }

        // 5 图片格式校验
        imageList.forEach {
            // Only local images are checked, by lower-cased realPath ending in png, jpg, jpeg or
            // bmp; remote images pass.
            if (it.isLocal!!) {
                val path = it.realPath!!.lowercase(Locale.ROOT)
                val resolve = path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".bmp")
                if (resolve.not()) {
                    ToastHelper.show("请上传正确的图片格式文件")
                    return false
                }
            }
        }
        return true
    }

    /**
     * Builds the update payload from the confirmed dates, the field texts and calcSubsidyAmount,
     * and hands it to the view model with imageList.
     */
    private fun submitForm() {

        StepSubsidyUpdateCheckModel().apply {
            enterTime = this@StepSubsidyApplyActivity.enterTime
            outTime = this@StepSubsidyApplyActivity.outTime
            repairAmount = findViewById<RescueCommonItemView>(R.id.item_amount).content
            // "Yes" sends the typed days; otherwise "0" when "not exist" is checked, and null when
            // neither button is.
            waitDays = when (hasWaitPeriod ?: false) {
                true -> findViewById<RescueCommonItemView>(R.id.item_subsidy_wait_days).content
                else -> if (findViewById<RadioButton>(R.id.radio_button_not_exist).isChecked) "0" else null
            }
            subsidyDays = findViewById<RescueCommonItemView>(R.id.item_subsidy_days).content
            subsidyAmount = this@StepSubsidyApplyActivity.calcSubsidyAmount
        }.also {
            // The outcome comes back through updateCheckState.
            obtainViewModel().updateStepCheckInfo(model?.id, it, imageList)
        }
    }

    /**
     * A lighter check than canSubmit: filled dates and amount, a wait choice (with days when
     * "yes"), subsidy days and at least one image; no range or format checks.
     */
    private fun updateSubmitEnabled() {
        findViewById<GaiaButton>(R.id.btn_submit).isEnabled =
            (findViewById<RescueCommonItemView>(R.id.item_production_date).content.isNotEmpty()
                    && findViewById<RescueCommonItemView>(R.id.item_amount).content.isNotEmpty()
                    &&
                    (
                            (hasWaitPeriod == true && (findViewById<RescueCommonItemView>(R.id.item_subsidy_wait_days).content.isNotEmpty()))
                                    || hasWaitPeriod == false) && (findViewById<RescueCommonItemView>(R.id.item_subsidy_days).content.isNotEmpty())
                    && imageList.size > 0)
    }

    /**
     * Returns whole days and leftover hours between two ISO style times, or null if either is
     * missing or unparseable or the span has no full hour. Example: 50 hours gives "2天2时" and sets
     * repairDays to 2; 20 hours gives "20时" and leaves repairDays unchanged.
     */
    private fun calcDuration(start: String?, end: String?) : String? {
        var result : String? = null

        var enterDate = if(start != null) {
            start.parseDate("yyyy-MM-dd'T'HH:mm:ssZ")
        } else {
            null
        }
        var outDate = if(end != null) {
            end.parseDate("yyyy-MM-dd'T'HH:mm:ssZ")
        }else {
            null
        }
        if (enterDate != null && outDate != null) {
            // TimeUnit.convert truncates, so 90 minutes counts as 1 hour and a negative span ends
            // as null.
            var hour = TimeUnit.HOURS.convert(outDate.time - enterDate.time, TimeUnit.MILLISECONDS)
            var day = (hour / 24L).toInt()
            hour -= day * 24
            if (day > 0 || hour > 0) {
                result = ""
                if ((day) > 0) {
                    result += "${day}天"
                    repairDays = day
                }
                if (hour > 0) {
                    result += "${hour}时"
                }
            }
        }
        return result
    }



    /**
     * Only the subsidy days EditText triggers work: a positive value requests the server
     * calculation, and empty or zero clears the amount to "--".
     */
    private fun onDaysEdited(view: View) {
        if (view == findViewById<RescueCommonItemView>(R.id.item_subsidy_days).contentET) {

            findViewById<RescueCommonItemView>(R.id.item_subsidy_days).content.run {
                if (isNotEmpty() && this.toInt() > 0) {
                    obtainViewModel().calculateSubsidyAmount(model?.id, this)
                } else {
                    calcSubsidyAmount = null
                    findViewById<TextView>(R.id.item_subsidy_amount).text = "--"
                }
            }
        }

    }

    /**
     * Only an EditText can count as outside; true when the event lies outside the view's window
     * bounds, with edges exclusive.
     */
    private fun isTouchOutside(view: View, event: MotionEvent) : Boolean {
        var isOutside = false
        if (view is EditText) {
            val leftTop = IntArray(2)
            // 得到当前View左上角坐标
            view.getLocationInWindow(leftTop)
            val left = leftTop[0]
            val top = leftTop[1]
            // 得到当前View右下角坐标
            val bottom = top + view.height
            val right = left + view.width
            isOutside = !(event.x > left && event.x < right && event.y > top && event.y < bottom)
        }
        return isOutside
    }

    /**
     * Same adapter instance on every call.
     */
    private fun obtainPickImgAdapter() = pickImgAdapterLazy.value

    private fun obtainViewModel() : StepSubsidyVM {
        return viewModelLazy.value
    }

    companion object
}
