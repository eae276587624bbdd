/*
 * Collects an omitted-report form and submits it through AddRescueOmitVM. The form holds a source
 * picker, VIN, owner name and phone, collision time and address, repair time, repair amount and up
 * to nine photos. Each field's content-change listener writes a request value into the shared
 * params map and usually re-checks whether the submit button may be enabled. Photos live in
 * imgList, and the adapter's data is rebuilt from it. A RescueClueOmitDetail passed in the bundle
 * prefills the fields and photos after the listeners are attached. The loadState observer drives
 * the progress UI, the refresh event and closing the page.
 */
package com.brasaza.gaia.rescue

import android.Manifest
import android.content.Context
import android.graphics.Color
import androidx.recyclerview.widget.RecyclerView
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.activity.PhotoPreviewActivity
import com.brasaza.gaia.appointment.adapter.PickImgAdapter
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.extension.KAlertDialog
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.widget.CommonItemView
import com.brasaza.gaia.core.widget.GaiaButton
import com.brasaza.gaia.rescue.model.RescueClueOmitDetail
import com.brasaza.gaia.rescue.viewmodel.AddRescueOmitVM
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.api.widget.Widget
import com.yanzhenjie.permission.AndPermission
import java.io.File
import unnamed.AlbumWrapper
import com.yanzhenjie.album.Action
import unnamed.CounterHolder
import unnamed.DatePickerHelper
import unnamed.DateUtils
import unnamed.KeyboardUtils
import unnamed.NumberUtils
import unnamed.PermissionDeniedAction
import unnamed.SourceCodeMapper
import unnamed.StringUtils
import unnamed.ToastHelper
import unnamed.ViewModelResolver
import unnamed.postEvent

/**
 * 新增漏报
 */
class AddOmitReportActivity:BaseActivity() {

    /**
     * Layout resource inflated by BaseActivity for this screen.
     */
    override val layoutId: Int get() {
        return R.layout.activity_add_omit_report
    }

    /**
     * Sets up the toolbar and pickers, then attaches the field listeners, the image callbacks and
     * the commit action, and finally prefills from detail; the prefill step runs only after every
     * listener is in place.
     */
    override fun initView() {
        super.initView()
        toolbarConfig.apply {
            title = "新增漏报"
        }.refresh()
        disableRefreshLayout()
        val btnCommit = findViewById<GaiaButton>(R.id.btn_commit)
        //注册软键盘监听，底部按钮隐藏与显示
        KeyboardUtils.showHideBottomBtnByKeyboards(this, btnCommit)

        // lastClickTime lives in this closure, so each clickable field debounces on its own clock:
        // with taps at 0 ms, 600 ms and 1200 ms, only the first and third open the picker.
        findViewById<CommonItemView>(R.id.item_omit_from).run {
            // 1秒内防重复点击
            var lastClickTime = 0L
            setOnClickListener {
                if (System.currentTimeMillis() - lastClickTime > 1000L) {
                    lastClickTime = System.currentTimeMillis()
                    // indexOf returns -1 when the current text is empty or not one of omitSources,
                    // so the picker then starts on the first entry.
                    val index = omitSources.indexOf(this@AddOmitReportActivity.findViewById<CommonItemView>(R.id.item_omit_from).content)
                    DatePickerHelper.showSinglePicker(this@AddOmitReportActivity, "请选择漏报来源", omitSources, if (index < 0) 0 else index) { _, value ->
                        this@AddOmitReportActivity.findViewById<CommonItemView>(R.id.item_omit_from).setContentText(value)
                    }
                }
            }
        }
        findViewById<CommonItemView>(R.id.vehicle_vin).setVinInputMode()
        findViewById<CommonItemView>(R.id.item_contact).setMaxLength(64)
        findViewById<CommonItemView>(R.id.item_phone).setInputType(2)
        findViewById<CommonItemView>(R.id.current_money).setAmountInputMode()

        // The picked value is written back as display text; the content-change listener below
        // turns that text into the request format.
        findViewById<CommonItemView>(R.id.appointment_time).run {
            // 1秒内防重复点击
            var lastClickTime = 0L
            setOnClickListener {
                if (System.currentTimeMillis() - lastClickTime > 1000L) {
                    lastClickTime = System.currentTimeMillis()
                    DatePickerHelper.showDatePicker(
                        this@AddOmitReportActivity,
                        "碰撞时间"
                    ) {
                        this@AddOmitReportActivity.findViewById<CommonItemView>(R.id.appointment_time).setContentText(DateUtils.toDateTimeText(it))
                    }
                }
            }
        }
        findViewById<CommonItemView>(R.id.appointment_go_shop_time).run {
            // 1秒内防重复点击
            var lastClickTime = 0L
            setOnClickListener {
                if (System.currentTimeMillis() - lastClickTime > 1000L) {
                    lastClickTime = System.currentTimeMillis()
                    DatePickerHelper.showDatePicker(
                        this@AddOmitReportActivity,
                        "到店维修时间"
                    ) {
                        this@AddOmitReportActivity.findViewById<CommonItemView>(R.id.appointment_go_shop_time).setContentText(DateUtils.toDateTimeText(it))
                    }
                }
            }
        }

        findViewById<RecyclerView>(R.id.recycler_view).run {
            adapter = imgAdapter
        }
        // Starts the adapter with no images; real data arrives later from refreshImages or the
        // detail prefill.
        imgAdapter.setNewData(null)

        findViewById<CommonItemView>(R.id.item_omit_from).setOnContentChangedListener {
            // Stores the mapped source code rather than the visible label, and falls back to an
            // empty string when the label has no mapping.
            params["omissionType"] = SourceCodeMapper.toSourceCode(it) ?: ""
            updateSubmitEnabled()
        }
        findViewById<CommonItemView>(R.id.vehicle_vin).setOnContentChangedListener {
            params["vin"] = it
            updateSubmitEnabled()
        }
        findViewById<CommonItemView>(R.id.item_contact).setOnContentChangedListener {
            params["ownerName"] = it
            updateSubmitEnabled()
        }
        findViewById<CommonItemView>(R.id.item_phone).setOnContentChangedListener {
            params["ownerPhone"] = it
            updateSubmitEnabled()
        }
        findViewById<CommonItemView>(R.id.appointment_time).setOnContentChangedListener {
            // Converts display text such as yyyy.MM.dd HH:mm:ss into the request pattern with a
            // zone offset. When conversion yields null, params keeps its earlier value and the
            // button state is not re-checked.
            DateUtils.convertDateFormat(
                it,
                "yyyy.MM.dd HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ssZ"
            )?.also {
                params["collisionTime"] = it
                updateSubmitEnabled()
            }
        }
        findViewById<CommonItemView>(R.id.item_address).setMaxLength(200)
        // The address is optional: its listener stores the value but never calls
        // updateSubmitEnabled, and the field is absent from the required checks.
        findViewById<CommonItemView>(R.id.item_address).setOnContentChangedListener {
            params["collisionAddress"] = it
        }
        findViewById<CommonItemView>(R.id.appointment_go_shop_time).setOnContentChangedListener {
            DateUtils.convertDateFormat(
                it,
                "yyyy.MM.dd HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ssZ"
            )?.also {
                params["repairTime"] = it
                updateSubmitEnabled()
            }
        }
        findViewById<CommonItemView>(R.id.current_money).setOnContentChangedListener {
            params["repairAmount"] = it
            updateSubmitEnabled()
        }
        imgAdapter.setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                R.id.iv_delete -> {
                    // Removes the same position from imgList and from the adapter, which relies on
                    // both lists holding the same images in the same order.
                    imgList.removeAt(position)
                    imgAdapter.remove(position)
                }
            }
        }
        imgAdapter.setOnItemClickListener { _, _, position ->
            if (imgAdapter.data[position].isAdd) {
                pickImages()
            } else {
                // 浏览大图
                PhotoPreviewActivity.start(this, imgAdapter.data[position])
            }
        }

        findViewById<GaiaButton>(R.id.btn_commit).run {
            // 1秒内防重复点击
            var lastClickTime = 0L
            setOnClickListener {
                if (System.currentTimeMillis() - lastClickTime > 1000L) {
                    lastClickTime = System.currentTimeMillis()
                    // Recomputes the source code from the field's current text at tap time, so the
                    // code sent matches what is shown even if no change event stored it earlier.
                    params["omissionType"] = SourceCodeMapper.toSourceCode(this@AddOmitReportActivity.findViewById<CommonItemView>(R.id.item_omit_from).content) ?: ""
                    // detail?.id is null when the page was opened without a detail, which is how a
                    // new report differs from one built on an existing record.
                    viewModel.addRescueOmit(imgList, params as HashMap<String, Any>, detail?.id)
                }
            }
        }

        // Prefill from the bundled detail: times are turned back into display text, and the amount
        // is rounded with NumberUtils before it is shown.
        detail?.apply {
            findViewById<CommonItemView>(R.id.item_omit_from).setContentText(omissionType)
            findViewById<CommonItemView>(R.id.vehicle_vin).setContentText(vin)
            findViewById<CommonItemView>(R.id.item_contact).setContentText(ownerName)
            findViewById<CommonItemView>(R.id.item_phone).setContentText(ownerPhone)
            findViewById<CommonItemView>(R.id.appointment_time).setContentText(collisionTime?.let { DateUtils.toDateTimeText(it) })
            findViewById<CommonItemView>(R.id.item_address).setContentText(collisionAddress)
            findViewById<CommonItemView>(R.id.appointment_go_shop_time).setContentText(repairTime?.let { DateUtils.toDateTimeText(it) })
            findViewById<CommonItemView>(R.id.current_money).setContentText(repairAmount?.let { NumberUtils.roundToString(it) }?.toString())

            // imgList is cleared first so the remote pictures are not appended twice. Null or
            // blank URLs are dropped, and each remaining URL becomes a non-add CommonImg carrying
            // the detail's authType.
            imgList.clear()
            picture
                ?.filter { !it.isNullOrBlank() }
                ?.map { CommonImg(false, url = it!!, authType = authType) }
                ?.also { imgList.addAll(it) }
            imgAdapter.setNewData(imgList.filter { !it.isAdd } as ArrayList<CommonImg>)
        }
    }

    override fun initObserver() {
        super.initObserver()
        // Loading shows the progress indicator; Loaded and LoadError both dismiss it before
        // handling the result.
        observe(viewModel.loadState) { state ->
            if (state is LoadState.Loading) showProgress()
            if (state is LoadState.Loaded) {
                dismissProgress()
                ToastHelper.show("新增成功")
                // Posts the omit-list refresh event so a list screen can reload before this page
                // finishes.
                CounterHolder.omitListRefresh.postEvent()
                finish()
            }
            if (state is LoadState.LoadError) {
                dismissProgress()
                state.exception?.message?.also { message ->
                    if (message == "图片上传失败，请退出页面重新上传") {
                        KAlertDialog.show(this@AddOmitReportActivity) {
                            this.message = message
                            positiveText = "返回"
                            cancelable = false
                            canceledOnTouchOutside = false
                        }.onPositiveButtonClick { alert ->
                            alert.dismiss()
                            finish()
                        }
                    } else {
                        ToastHelper.show(message)
                    }
                } ?: ToastHelper.show(state.exception?.message)
            }
        }
    }

    val viewModel: AddRescueOmitVM by lazy {
        // Resolved lazily on first access, which happens in initObserver or on submit.
        ViewModelResolver.getViewModel(this, AddRescueOmitVM::class, null, null) as AddRescueOmitVM
    }
    /**
     * Upper limit on attached photos; it is passed to the adapter and also bounds how many more
     * the picker may select.
     */
    private val maxImageCount = 9
    private val imgAdapter: PickImgAdapter by lazy { PickImgAdapter(maxImageCount) }
    private val imgList = ArrayList<CommonImg>()
    /**
     * Read lazily from the bundle under this key; null means the form starts empty and the submit
     * carries no id.
     */
    private val detail: RescueClueOmitDetail? by lazy { bundle.getParcelable<RescueClueOmitDetail>("BUNDLE_KEY_OF_OMIT_DETAIL") }
    /**
     * Request body keyed by the API field names; values stay null-free except where a listener
     * stored one directly.
     */
    private val params: HashMap<String, Any?> by lazy { HashMap<String, Any?>() }
    /**
     * Display labels for the source picker; SourceCodeMapper turns the chosen label into the
     * submitted code.
     */
    private val omitSources: ArrayList<String> by lazy { arrayListOf("厂商系统售后部", "车主直接反馈", "厂商系统保险部") }

    /**
     * 拍照和图库选择
     */
    private fun pickImages() {
        // Remaining capacity: with 3 photos already attached, 9 − 3 leaves 6 more that the album
        // may select.
        val maxSelect = maxImageCount - imgList.filter { !it.isAdd }.size
        val requestPermissions =
            arrayOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        // Asks for storage and camera permissions at runtime; the album opens only in onGranted,
        // and a denial is handed to PermissionDeniedAction.
        AndPermission.with(this as Context)
            .runtime()
            .permission(requestPermissions)
            .onGranted {
                AlbumWrapper.image(this@AddOmitReportActivity) // 选择图片
                    .multipleChoice() // 多选
                    .camera(true)
                    .columnCount(4) // 指定列数。
                    .selectCount(maxSelect) // 指定最多选择几张。
                    .widget(
                        Widget.newLightBuilder(this@AddOmitReportActivity)
                            .title("图片选择") // 标题
                            .statusBarColor(Color.WHITE) // 状态栏颜色
                            .toolBarColor(Color.WHITE) // Toolbar颜色
                            .navigationBarColor(Color.WHITE) // 虚拟导航栏颜色
                            .mediaItemCheckSelector(
                                Color.BLACK,
                                Color.parseColor("#1C7FFD")
                            ) // 图片或者视频选择框的选择器。
                            .bucketItemCheckSelector(
                                Color.BLACK,
                                Color.parseColor("#1C7FFD")
                            ) // 切换文件夹时文件夹选项的选择器。
                            .build()
                    )
                    .onResult(Action<ArrayList<AlbumFile>> { list ->
                        list
                            .filter { File(StringUtils.valueOrFallback(it.thumbPath, it.path)).length() > 0L }
                            .filter { File(StringUtils.valueOrFallback(it.thumbPath, it.path)).length() > 0L }
                            .map {
                                // Each pick becomes a local image: url prefers the thumbnail and
                                // falls back to the original path for display, while realPath
                                // prefers the original path.
                                CommonImg().apply {
                                    isLocal = true
                                    url = StringUtils.valueOrFallback(it.thumbPath, it.path)!!
                                    realPath = StringUtils.valueOrFallback(it.path, it.thumbPath)!!
                                }
                            }.also { imgList.addAll(it) }
                        refreshImages()
                    })
                    .onCancel(Action { })
                    .start()
            }
            .onDenied(PermissionDeniedAction(this@AddOmitReportActivity))
            .start()
    }

    /**
     * 刷新图集
     */
    private fun refreshImages() {
        // Rebuilds the adapter data from imgList, keeping only non-add entries, after each batch
        // of picks.
        imgAdapter.setNewData(imgList.filter { !it.isAdd } as ArrayList<CommonImg>)
    }

    /**
     * 更新提交按钮状态
     */
    private fun updateSubmitEnabled() {
        // The button is enabled only when all seven required fields report isFilled; the address
        // and the photos are never checked, so neither blocks submission.
        findViewById<GaiaButton>(R.id.btn_commit).isEnabled = with(findViewById<CommonItemView>(R.id.item_omit_from)) {
            isFilled()
        } && with(findViewById<CommonItemView>(R.id.vehicle_vin)) {
            isFilled()
        } && with(findViewById<CommonItemView>(R.id.item_contact)) {
            isFilled()
        } && with(findViewById<CommonItemView>(R.id.item_phone)) {
            isFilled()
        } && with(findViewById<CommonItemView>(R.id.appointment_time)) {
            isFilled()
        } && with(findViewById<CommonItemView>(R.id.appointment_go_shop_time)) {
            isFilled()
        } && with(findViewById<CommonItemView>(R.id.current_money)) {
            isFilled()
        }
    }
}
