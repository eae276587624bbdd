/*
 * Lets the user enter a repair amount and attach up to 15 photos, then submits them through
 * RepairSubsidyVM. initView reads the passed model, wires the amount field, photo grid and a
 * debounced submit button, and requests the record's details by id. When the details load, the
 * detailState observer fills the amount and the server photos; photos picked later are appended to
 * the same images list. submit validates the amount, photos and file extensions before calling
 * updateRepairCheckInfo, and the updateState observer reports the result and closes the page on
 * success. The activity and the adapter listeners share the images list, so they must keep it in
 * the same order as the adapter's data.
 */
package com.brasaza.gaia.repair_subsidy.activity

import android.Manifest
import android.graphics.Color
import android.os.Handler
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.activity.PhotoPreviewActivity
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.extension.KAlertDialog
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.widget.GaiaButton
import com.brasaza.gaia.repair_subsidy.adapter.RepairSubsidyPickImgAdapter
import com.brasaza.gaia.repair_subsidy.model.RepairSubsidyModel
import com.brasaza.gaia.repair_subsidy.viewmodel.RepairSubsidyVM
import com.brasaza.gaia.rescue.widget.RescueCommonItemView
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.api.widget.Widget
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import java.io.File
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.AnalyticsTracker
import unnamed.KeyboardUtils
import unnamed.LongSignalHolder
import unnamed.NoopStringConsumer
import unnamed.NumberUtils
import unnamed.PermissionDeniedAction
import unnamed.StringUtils
import unnamed.ToastHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.yanzhenjie.album.Album
import unnamed.postEvent

class RepairSubsidyApplyActivity : BaseActivity() {

    private var model: RepairSubsidyModel? = null

    override val layoutId = R.layout.activity_repair_apply

    private val pickImgAdapter by lazy { RepairSubsidyPickImgAdapter() }

    /**
     * Holds every photo, both server-loaded and newly picked. The adapter only ever gets filtered
     * copies of it, so each change must be applied here and then pushed to the adapter.
     */
    private var images = ArrayList<CommonImg>()

    // 是否是再次提交
    private val isReSubmit by lazy { bundle.getBoolean(KEY_OF_IS_RE_SUBMIT, false) }

    private val viewModel by viewModel<RepairSubsidyVM>()

    override fun initView() {
        super.initView()

        toolbarConfig.apply {
            title = "提交维修资料"
            refresh()
        }
        disableRefreshLayout()
        var button: View = findViewById(R.id.btn_submit)
        KeyboardUtils.showHideBottomBtnByKeyboards(this, button)

        // Only the id of this bundle model is used before the details arrive; the detail observer
        // then replaces the whole model.
        model = bundle.getParcelable(KEY_REPAIR_MODEL)

        findViewById<RescueCommonItemView>(R.id.item_amount).enableAmountInput()
        // Each edit re-evaluates the submit button, so typing or clearing the amount toggles it at
        // once.
        findViewById<RescueCommonItemView>(R.id.item_amount).setOnContentChanged { updateSubmitButton() }

        val rvList = findViewById<RecyclerView>(R.id.recycler_amount_view)

        rvList.adapter = pickImgAdapter

        setAdapterListeners(pickImgAdapter, images)

        // The button starts disabled and is enabled only by updateSubmitButton, once there is an
        // amount and at least one photo.
        findViewById<GaiaButton>(R.id.btn_submit).isEnabled = false

        var submitButton: View = findViewById(R.id.btn_submit)
        // The last accepted click time is captured by the listener below, so it persists between
        // clicks without a field.
        var mLastDownTime = 0L
        submitButton.setOnClickListener(object : View.OnClickListener {
            @SensorsDataInstrumented
            override fun onClick(view: View) {
                var currentTime = System.currentTimeMillis()
                // Clicks within 1000 ms of the last accepted one are ignored: accepted at 5000 ms,
                // a click at 5800 is dropped and one at 6001 submits. The analytics helper below
                // still runs for every click.
                if (currentTime - mLastDownTime > 1000) {
                    mLastDownTime = System.currentTimeMillis()
                    AnalyticsTracker.track(
                        "app_no_worry_repair",
                        "app_repair_data_page",
                        "app_click_no_worry_repair_commit_page_ok"
                    )
                    submit()
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        })

        // A missing bundle model passes a null id here.
        viewModel.getRepairDetail(model?.id)

        AnalyticsTracker.track(
            "app_no_worry_repair",
            "app_repair_data_page",
            "app_click_no_worry_repair_commit_page"
        )
    }

    companion object {

        // 是否再次提交
        const val KEY_OF_IS_RE_SUBMIT = "KEY_OF_IS_RE_SUBMIT"
        // 再次提交的model
        const val KEY_REPAIR_MODEL = "KEY_REPAIR_MODEL"
    }

    override fun initObserver() {
        super.initObserver()
        // Tracks the submit request: a spinner while loading, then success or error handling.
        observe(viewModel.updateState) { state ->

            if (state is LoadState.Loading) {
                showProgress()
            }

            if (state is LoadState.Loaded) {
                dismissProgress()
                ToastHelper.show("提交成功")
                // The event is posted at once, but the page only closes 1500 ms after the success
                // toast.
                LongSignalHolder.repairSubmitted.postEvent()

                Handler().postDelayed({
                    finish()
                }, 1500)
            }

            if (state is LoadState.LoadError) {
                dismissProgress()
                var message = state.exception?.message
                // Only this exact upload-failure message gets a dialog that cannot be dismissed
                // except by its button, which closes the page. Any other error, including a null
                // message, is only toasted.
                if (message?.equals("图片上传失败，请退出页面重新上传") == true){
                    KAlertDialog.show(this) {
                        this.message = message
                        positiveText = "返回"
                        cancelable = false
                        canceledOnTouchOutside = false
                    }.onPositiveButtonClick { alert ->
                        alert.dismiss()
                        finish()
                    }
                }else{
                    ToastHelper.show(message)
                }
            }
        }

        // Tracks the detail request started in initView. On success it replaces the model and
        // shows its data.
        observe(viewModel.detailState){
            if (it is LoadState.Loading) {
                showProgress()
            }
            if (it is LoadState.Loaded) {
                dismissProgress()
                model = it.data()
                refreshImages()
            }
            if (it is LoadState.LoadError) {
                dismissProgress()
                ToastHelper.show(it.exception?.message)
            }
        }
    }

    private fun refreshImages() {
        // 维修价格
        findViewById<RescueCommonItemView>(R.id.item_amount).setContentText(
            model?.repairAmount?.let { NumberUtils.roundString(it, 2) }
        )

        // Server photos are appended as non-local images, so submit skips their extension check. A
        // null certificate list adds nothing.
        images.addAll(model?.repairCertificate?.let { list ->
            list.map { img ->
                CommonImg().apply {
                    isLocal = false
                    url = StringUtils.valueOrFallback(img, "")!!
                    authType = model?.authType
                }
            }
        } ?: arrayListOf())
        // 添加照片
        pickImgAdapter.setNewData(images.filterNot { it.isAdd } as ArrayList<CommonImg>)
        // Called after loading so the button reflects both the prefilled amount and the photos.
        updateSubmitButton()
    }

    /**
     * Rejects an amount without photos and photos without an amount. When both are empty, neither
     * check fires.
     */
    private fun submit() {
        var amountContent = findViewById<RescueCommonItemView>(R.id.item_amount).content

        // 只有维修资料 没有维修金额
        if (amountContent.isEmpty() && images.isNotEmpty()) {
            ToastHelper.show("请填写维修金额")
            return
        }

        // 有维修金额 没有维修资料
        if (amountContent.isNotEmpty() && images.isEmpty()) {
            ToastHelper.show("请上传产值凭证")
            return
        }

        // Checks only local photos, lowercasing realPath first. "IMG.JPG" passes as ".jpg", while
        // one ".heic" file aborts the whole submit.
        val iterator: Iterator<CommonImg> = images.iterator()
        while (iterator.hasNext()) {
            val file: CommonImg = iterator.next()
            if (file.isLocal) {
                val postfix = file.realPath!!.toLowerCase()
                if (!postfix.endsWith(".png")
                    && !postfix.endsWith(".jpg")
                    && !postfix.endsWith(".jpeg")
                    && !postfix.endsWith(".bmp")
                ) {
                    ToastHelper.show("请上传正确的图片格式文件")
                    return
                }
            }
        }

        // Sends the raw text of the amount field, not the two-decimal string shown after loading,
        // together with the full images list.
        viewModel.updateRepairCheckInfo(
            model?.id,
            findViewById<RescueCommonItemView>(R.id.item_amount).content,
            images
        )
    }

    /**
     * Enabled exactly when the amount text is non-empty and at least one photo exists. Both inputs
     * call this after every change.
     */
    private fun updateSubmitButton() {
        findViewById<GaiaButton>(R.id.btn_submit).isEnabled =
            findViewById<RescueCommonItemView>(R.id.item_amount).content.isNotEmpty()
                    && images.isNotEmpty()
    }

    private fun setAdapterListeners(pickImgAdapter: RepairSubsidyPickImgAdapter, images: ArrayList<CommonImg>) {
        with(pickImgAdapter) {
            // Starts the grid empty; refreshImages and the picker fill it later.
            setNewData(null as List<CommonImg>?)
            setOnItemChildClickListener(BaseQuickAdapter.OnItemChildClickListener { _, view, position ->
                when (view.id) {
                    // 删除图片
                    R.id.iv_delete -> {
                        // The same index is removed from images and from the adapter. This relies
                        // on both lists having the same order.
                        images.removeAt(position)
                        remove(position)

                        updateSubmitButton()
                    }
                    else -> {
                    }
                }
            })
            // A tile flagged isAdd opens the picker; any other tile opens that photo in
            // PhotoPreviewActivity.
            setOnItemClickListener(BaseQuickAdapter.OnItemClickListener { _, _, position ->
                if (data[position].isAdd) {
                    pickImages(pickImgAdapter, images)
                } else {
                    PhotoPreviewActivity.Launcher.start(this@RepairSubsidyApplyActivity, data[position])
                }
            })
        }
    }

    /**
     * 添加图片
     */
    private fun pickImages(
        adapter: RepairSubsidyPickImgAdapter,
        images: ArrayList<CommonImg>
    ) {
        val realImages = images.filterNot { it.isAdd }
        // The picker limit is what remains of 15: with 6 photos already attached, at most 9 more
        // can be chosen.
        val maxSize = 15 - realImages.size

        // The album opens only after storage and camera permissions are granted; a denial goes to
        // PermissionDeniedAction instead.
        AndPermission.with(this)
            .runtime()
            .permission(
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                )
            )
            .onGranted(Action<List<String>> {
                Album.image(this@RepairSubsidyApplyActivity)
                    .multipleChoice()
                    .selectCount(maxSize)
                    .camera(true)
                    .columnCount(4)
                    .widget(
                        Widget.newLightBuilder(this)
                            .title("图片选择")
                            .statusBarColor(Color.WHITE)
                            .navigationBarColor(Color.WHITE)
                            .toolBarColor(Color.WHITE)
                            .mediaItemCheckSelector(Color.BLACK, Color.parseColor("#1C7FFD"))
                            .bucketItemCheckSelector(Color.BLACK, Color.parseColor("#1C7FFD"))
                            .build()
                    )
                    .onResult(com.yanzhenjie.album.Action<ArrayList<AlbumFile>> { originList -> // 过滤空文件
                        val newImgs = originList.filter { file ->
                            File(
                                StringUtils.valueOrFallback(
                                    file.thumbPath,
                                    file.path
                                )
                            )
                                .length() > 0
                        }
                        // Picked files whose length is 0 were dropped just above. The url is built
                        // from thumbPath with path as the fallback argument, and realPath the
                        // reverse. submit checks realPath's extension.
                        images.addAll(newImgs.map { file ->
                            CommonImg().apply {
                                isLocal = true
                                url = StringUtils.valueOrFallback(file.thumbPath, file.path)!!
                                realPath = StringUtils.valueOrFallback(file.path, file.thumbPath)!!
                            }
                        })

                        // The adapter is rebuilt from the full list, so the new photos appear
                        // after the existing ones.
                        refreshAdapter(adapter, images)
                        updateSubmitButton()
                    })
                    .onCancel(NoopStringConsumer)
                    .start()
            })
            .onDenied(PermissionDeniedAction(this@RepairSubsidyApplyActivity))
            .start()
    }

    /**
     * Gives the adapter a fresh filtered copy, so the adapter's later remove calls do not touch
     * images itself.
     */
    private fun refreshAdapter(
        adapter: RepairSubsidyPickImgAdapter,
        images: java.util.ArrayList<CommonImg>
    ) {
        adapter.setNewData(images.filterNot { it.isAdd } as java.util.ArrayList<CommonImg>)
    }
}
