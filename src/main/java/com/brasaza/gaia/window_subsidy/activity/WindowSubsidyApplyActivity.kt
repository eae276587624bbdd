/*
 * Shows a form for entering a repair amount and attaching up to 15 image certificates, then sends
 * both to the view model. initView reads the starting model from the bundle, wires the image
 * adapter and requests the full detail. The detail observer replaces the model and fills the form.
 * Picked or loaded images go into imageList, and the adapter gets filtered copies of it.
 * submitForm checks the input and calls updateWindowCheckInfo, and the updateState observer
 * reports the result and closes the page on success.
 */
package com.brasaza.gaia.window_subsidy.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.activity.PhotoPreviewActivity
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.extension.KAlertDialog
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.window_subsidy.adapter.WindowSubsidyPickImgAdapter
import com.brasaza.gaia.window_subsidy.model.WindowSubsidyModel
import com.brasaza.gaia.window_subsidy.viewmodel.WindowSubsidyVM
import com.yanzhenjie.album.api.widget.Widget
import com.yanzhenjie.permission.AndPermission
import kotlinx.android.synthetic.main.activity_window_subsidy_apply.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.io.File
import unnamed.AlbumWrapper
import unnamed.AnalyticsTracker
import unnamed.KeyboardUtils
import unnamed.PermissionDeniedAction
import unnamed.TimestampHolder2
import unnamed.ToastHelper
import unnamed.postEvent
import unnamed.singleClick
import unnamed.NumberUtils.roundString
import unnamed.StringUtils.valueOrFallback

class WindowSubsidyApplyActivity : BaseActivity() {
    private val layoutResId: Int = R.layout.activity_window_subsidy_apply
    /**
     * Starts as the bundle's copy and is replaced by the detail response. Its id is used both to
     * load the detail and to submit.
     */
    private var model: WindowSubsidyModel? = null
    private val imgAdapter by lazy { WindowSubsidyPickImgAdapter() }
    private val viewModel by viewModel<WindowSubsidyVM>()
    private val reSubmitFlag by lazy { bundle.getBoolean("KEY_OF_IS_RE_SUBMIT", false) }
    /**
     * Holds every loaded and picked image; submitForm sends this list. The adapter only ever
     * receives filtered copies, so any change to the list must be followed by setNewData or a
     * matching adapter call.
     */
    private var imageList = ArrayList<CommonImg>()

    override val layoutId: Int get() = layoutResId

    override fun initView() {
        super.initView()
        with(toolbarConfig) {
            setTitle("提交维修资料")
            refresh()
        }
        disableRefreshLayout()
        KeyboardUtils.showHideBottomBtnByKeyboards(this, btn_submit)
        // Must run before getWindowDetail below, which reads model?.id; a missing extra leads to a
        // request with a null id.
        model = bundle.getParcelable<WindowSubsidyModel>("KEY_WINDOW_MODEL")
        item_amount.enableAmountInput()
        item_amount.setOnContentChanged { updateSubmitButton() }
        recycler_amount_view.adapter = imgAdapter
        setupAdapter(imgAdapter, imageList)
        // Stays disabled until updateSubmitButton sees both an amount and at least one image.
        btn_submit.isEnabled = false
        btn_submit.singleClick {
            AnalyticsTracker.track(
                "app_no_worry_window",
                "app_no_worry_window_page",
                "app_click_no_worry_window_commit_page_ok"
            )
            submitForm()
        }
        // The response arrives through windowDetailState in initObserver, which calls
        // populateViews.
        viewModel.getWindowDetail(model?.id)


        AnalyticsTracker.track(
            "app_no_worry_window",
            "app_no_worry_window_page",
            "app_click_no_worry_window_commit_page"
        )
    }

    override fun initObserver() {
        super.initObserver()
        observe(viewModel.updateState) {
            if (it is LoadState.Loading) {
                showProgress()
            }
            if (it is LoadState.Loaded) {
                dismissProgress()
                ToastHelper.show("提交成功")
                TimestampHolder2.windowSubmitted.postEvent()
                // The page closes 1500 ms after the success toast and event, not straight away.
                Handler().postDelayed({

                    finish()
                }, 1500)
            }

            if (it is LoadState.LoadError) {
                dismissProgress()
                val message = it.exception?.message
                // Only this exact message gets a non-cancelable dialog whose button closes the
                // page. Any other error, including a null message, goes to a toast and the form
                // stays open.
                if (message != null && message == "图片上传失败，请退出页面重新上传") {
                    KAlertDialog.show(this) {
                        this.message = message
                        positiveText = "返回"
                        cancelable = false
                        canceledOnTouchOutside = false
                    }.onPositiveButtonClick {
                        it.dismiss()
                        finish()
                    }
                } else {
                    ToastHelper.show(message)
                }

            }
        }

        observe(viewModel.windowDetailState) {
            if (it is LoadState.Loading) {
                showProgress()
            }
            if (it is LoadState.Loaded) {
                dismissProgress()
                // The server data overwrites the bundle model, so the id and authType used later
                // come from here.
                model = it.data()
                populateViews()
            }
            if (it is LoadState.LoadError) {
                dismissProgress()
                val message = it.exception?.message
                ToastHelper.show(message)
            }
        }
    }

    private fun populateViews() {
        item_amount.setContentText(model?.repairAmount?.roundString(2))
        // Server URLs become non-local images carrying the model's authType. When
        // repairCertificate is null, or the cast yields null, an empty list is added instead.
        imageList.addAll(model?.repairCertificate?.map { value ->
            CommonImg().apply {
                isLocal = false
                url = value.valueOrFallback("")!!
                authType = model?.authType
            }
        } as? ArrayList<CommonImg> ?: ArrayList())
        // Items flagged isAdd are left out of the copy handed to the adapter.
        imgAdapter.setNewData(imageList.filter { it.isAdd.not() } as ArrayList<CommonImg>)

        updateSubmitButton()
    }

    private fun submitForm() {
        // Rejects an amount without images and images without an amount. Both empty passes these
        // checks, but the disabled button normally prevents that case.
        if (item_amount.content.length == 0) {
            if (imageList.isNotEmpty()) {
                ToastHelper.show("请填写维修金额")
                return
            }
        }
        if (item_amount.content.length > 0) {
            if (imageList.isEmpty()) {
                ToastHelper.show("请上传产值凭证")
                return
            }
        }
        // Only local picks are checked, by realPath lowercased. For example, "IMG.JPG" passes and
        // "a.gif" shows a toast and aborts the whole submit.
        imageList.forEach {
            if (it.isLocal) {
                val path = it.realPath.toLowerCase()
                if (path.endsWith(".png").not() && path.endsWith(".jpg")
                        .not() && path.endsWith(".jpeg").not() && path.endsWith(".bmp").not()
                ) {
                    ToastHelper.show("请上传正确的图片格式文件")
                    return
                }
            }
        }
        viewModel.updateWindowCheckInfo(
            model?.id,
            item_amount.content, imageList
        )
    }

    private fun updateSubmitButton() {
        // For example, an amount of "0" with one image enables the button; an empty amount never
        // does.
        btn_submit.isEnabled = item_amount.content.isEmpty()
            .not() && imageList.isNotEmpty()
    }

    private fun setupAdapter(adapter: WindowSubsidyPickImgAdapter, list: ArrayList<CommonImg>) {
        adapter.setNewData(null)
        // The same index is removed from both the list and the adapter, so both must hold the same
        // items in the same order.
        adapter.setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                R.id.iv_delete -> {
                    list.removeAt(position)
                    adapter.remove(position)
                    updateSubmitButton()
                }
            }

        }
        adapter.setOnItemClickListener { _, _, position ->
            if (adapter.data[position].isAdd) {
                pickImages(adapter, list)
            } else {
                PhotoPreviewActivity.Launcher.start(
                    this,
                    adapter.data[position]
                )
            }
        }
    }

    private fun pickImages(adapter: WindowSubsidyPickImgAdapter, list: ArrayList<CommonImg>) {
        val tempList = list.filter { it.isAdd.not() }
        // The remaining quota. With 3 images already held, the picker allows 12 more; the filter
        // keeps isAdd entries out of the count.
        val maxNum = 15 - tempList.size
        val activityHolder: Activity = this
        val context: Context = activityHolder

        AndPermission.with(context)
            .runtime()
            .permission(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA))
            .onGranted {
                AlbumWrapper.album(activityHolder)
                        .multipleChoice()
                        .selectCount(maxNum)
                        .camera(true)
                        .columnCount(4)
                        .widget(
                                Widget.newLightBuilder(activityHolder)
                                        .title("图片选择")
                                        .statusBarColor(Color.WHITE)
                                        .toolBarColor(Color.WHITE)
                                        .navigationBarColor(Color.WHITE)
                                        .mediaItemCheckSelector(Color.BLACK, Color.parseColor("#1C7FFD"))
                                        .bucketItemCheckSelector(Color.BLACK, Color.parseColor("#1C7FFD"))
                                        .build()

                        )
                        .onResult { result ->
                            //注意过滤图片为0kb时，不添加
                            val originList = result.filter { File(it.thumbPath.valueOrFallback(it.path)).length() > 0 }
                            // url prefers the thumbnail and realPath prefers the original, each
                            // falling back to the other. submitForm checks realPath's extension.
                            list.addAll(originList.map {
                                CommonImg().apply {
                                    isLocal = true
                                    url = it.thumbPath.valueOrFallback(it.path)!!
                                    realPath = it.path.valueOrFallback(it.thumbPath)!!
                                }
                            })
                            // The adapter is refreshed first, then the button state is recomputed
                            // from the updated list.
                            pickImagesRefresh(adapter, list)
                            updateSubmitButton()
                        }.onCancel { }
                        .start()
            }
            .onDenied(PermissionDeniedAction(context))
            .start()
    }

    private fun pickImagesRefresh(adapter: WindowSubsidyPickImgAdapter, list: ArrayList<CommonImg>) {
        val tempList = list.filter { it.isAdd.not() }
        // Hands the adapter a new filtered list rather than the live imageList, so later list
        // edits don't reach the adapter until the next refresh.
        adapter.setNewData(tempList as ArrayList<CommonImg>)
    }

    companion object
}
