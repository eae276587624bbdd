/*
 * Screen for entering a repair amount and attaching up to 15 certificate images, then submitting
 * them through DiscountSubsidyVM. initView takes the model from the bundle and requests its
 * detail. The detailState observer puts the returned amount and remote image URLs into localImages
 * and the adapter, and the album picker appends local files to the same list. localImages is
 * shared by the adapter listeners, the submit-button rule and submitApplication. The updateState
 * observer reacts to the submission and closes the screen once it succeeds.
 */
package com.brasaza.gaia.discount_subsidy.activity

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
import com.brasaza.gaia.discount_subsidy.adapter.DiscountSubsidyPickImgAdapter
import com.brasaza.gaia.discount_subsidy.model.DiscountSubsidyModel
import com.brasaza.gaia.discount_subsidy.viewmodel.DiscountSubsidyVM
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.api.widget.Widget
import com.yanzhenjie.permission.AndPermission
import java.io.File
import kotlinx.android.synthetic.main.activity_discount_apply.*
import unnamed.AlbumWrapper
import unnamed.AnalyticsTracker
import com.yanzhenjie.album.Action
import unnamed.LongStore
import unnamed.NoopStringConsumer
import unnamed.PermissionDeniedAction
import unnamed.postEvent
import unnamed.getViewModel
import unnamed.NumberUtils.roundString
import unnamed.showHideBottomBtnByKeyboards
import unnamed.ToastHelper.show as showToast
import unnamed.StringUtils.valueOrFallback

class DiscountSubsidyApplyActivity : BaseActivity() {
    /**
     * Holds a filtered copy of localImages, refreshed through setNewData whenever the list
     * changes.
     */
    private val adapter by lazy { DiscountSubsidyPickImgAdapter() }
    /**
     * Holds both remote images from the detail response and local picks. Its size controls the
     * submit button, and submitApplication sends it whole.
     */
    private val localImages: ArrayList<CommonImg> = ArrayList()
    private val viewModel: DiscountSubsidyVM by lazy { getViewModel(DiscountSubsidyVM::class, null, null) }
    private val isReSubmit by lazy { bundle.getBoolean("KEY_OF_IS_RE_SUBMIT", false) }
    /**
     * Set first from the bundle and replaced by the detail response; its id is used for the detail
     * request and for the submission.
     */
    private var resModel: DiscountSubsidyModel? = null

    override val layoutId: Int
        get() = R.layout.activity_discount_apply


    override fun initView() {
        super.initView()
        toolbarConfig.apply {
            title = "提交维修资料"
            refresh()
        }
        disableRefreshLayout()
        showHideBottomBtnByKeyboards(btn_submit)
        // Until detailState replaces it, the bundle model only supplies the id for
        // getDiscountDetail.
        resModel = bundle.getParcelable("KEY_DISCOUNT_MODEL")
        item_amount.enableAmountInput()
        item_amount.setOnContentChanged {
            onAmountChanged()
        }
        recycler_amount_view.adapter = adapter
        bindAdapterListeners(adapter, localImages)
        // Stays disabled until onAmountChanged sees both a non-empty amount and at least one
        // image.
        btn_submit.isEnabled = false
        // ignore clicks that come within one second of the last accepted one
        var lastClickTime = 0L
        btn_submit.setOnClickListener {
            // For example, a tap 600 ms after the last accepted one fails 600 > 1000 and is
            // dropped. lastClickTime moves only on accepted taps.
            if (System.currentTimeMillis() - lastClickTime > 1000L) {
                lastClickTime = System.currentTimeMillis()
                AnalyticsTracker.track(
                    "app_zjwy",
                    "app_scratch_data_page",
                    "app_click_zjwy_commit_page_ok"
                )
                submitApplication()
            }
        }
        // A missing bundle model passes a null id straight to the view model.
        viewModel.getDiscountDetail(resModel?.id)
        AnalyticsTracker.track(
            "app_zjwy",
            "app_scratch_data_page",
            "app_click_zjwy_commit_page"
        )
    }

    override fun initObserver() {
        super.initObserver()
        // Reports the state of the submission started by updateDiscountCheckInfo.
        observe(viewModel.updateState()) {
            if (it is LoadState.Loading) {
                showProgress()
            }
            if (it is LoadState.Loaded) {
                dismissProgress()
                showToast("提交成功")
                LongStore.discountSubmitted.postEvent()
                // Keeps the screen open for 1500 ms after the success toast, then finishes it.
                Handler().postDelayed({
                    finish()
                }, 1500)
            }
            if (it is LoadState.LoadError) {
                dismissProgress()
                val exception = it.exception?.message
                // Only this exact upload-failure message opens a non-cancelable dialog whose
                // button closes the screen. Any other message, including null, goes to a toast.
                if (exception != null && exception == "图片上传失败，请退出页面重新上传") {
                    KAlertDialog.show(this) {
                        message = exception
                        positiveText = "返回"
                        cancelable = false
                    }.onPositiveButtonClick { kAlertDialog ->
                        kAlertDialog.dismiss()
                        finish()
                    }
                } else {
                    showToast(exception)
                }
            }
        }
        observe(viewModel.detailState()) {
            if (it is LoadState.Loading) {
                showProgress()
            }
            if (it is LoadState.Loaded) {
                dismissProgress()
                // The detail response replaces the bundle model, so a later submission uses its
                // id.
                resModel = it.data()
                loadModelIntoViews()
            }
            if (it is LoadState.LoadError) {
                dismissProgress()
                showToast(it.exception?.message)
            }
        }
    }

    private fun loadModelIntoViews() {
        // The amount is shown through roundString(2), for example two decimal places.
        item_amount.setContentText(resModel?.repairAmount?.roundString(2))
        val images = mutableListOf<CommonImg>()
        resModel?.repairCertificate?.forEach {
            images.add(CommonImg().apply {
                // Marking remote images as not local makes submitApplication skip its file-format
                // check for them.
                isLocal = false
                url = valueOrFallback(it, "")!!
                authType = resModel?.authType
            })
        }
        // The detail images are appended to any entries already in the list rather than replacing
        // them.
        localImages.addAll(images)
        adapter.setNewData(localImages.filter { !it.isAdd } as ArrayList<CommonImg>)
        onAmountChanged()
    }

    private fun onAmountChanged() {
        // For example, amount "12.5" with one image enables the button, and clearing the amount
        // disables it again.
        btn_submit.isEnabled = item_amount.content.length > 0 && localImages.size > 0
    }

    private fun  submitApplication() {
        // These two checks report whichever of amount or images is missing while the other one is
        // present.
        if (item_amount.content.length == 0) {
            if (localImages.isNotEmpty()) {
                showToast("请填写维修金额")
                return
            }
        }
        if (item_amount.content.length > 0) {
            if (localImages.isEmpty()) {
                showToast("请上传产值凭证")
                return
            }
        }
        val images = localImages
        images.forEach {
            // Only local picks are checked, by substring match on the lower-cased real path.
            // "/dcim/a.JPG" passes as "/dcim/a.jpg", and the first failing file aborts the whole
            // submission.
            if (it.isLocal) {
                val realPath = it.realPath.toLowerCase()
                if (!realPath.contains(".png") && !realPath.contains(".jpg")
                    && !realPath.contains(".jpeg") && !realPath.contains(".bmp")
                ) {
                    showToast("请上传正确的图片格式文件")
                    return
                }
            }
        }
        // The list is sent as is, with remote and local entries mixed in their current order.
        viewModel.updateDiscountCheckInfo(
            resModel?.id,
            item_amount.content,
            localImages
        )
    }

    private fun bindAdapterListeners(adapter: DiscountSubsidyPickImgAdapter, mImages: ArrayList<CommonImg>) {
        adapter.setNewData(null)
        adapter.setOnItemChildClickListener { _, child, position ->
            if (child.id == R.id.iv_delete) {
                // The adapter position is also used as an index into mImages, so this depends on
                // the adapter data listing the same items in the same order.
                mImages.removeAt(position)
                adapter.remove(position)
                onAmountChanged()
            }
        }
        adapter.setOnItemClickListener { _, _, position ->
            if (adapter.data[position].isAdd) {
                pickImagesFromAlbum(adapter, mImages)
            } else {
                PhotoPreviewActivity.start(this@DiscountSubsidyApplyActivity, adapter.data[position])
            }
        }
    }

    private fun  pickImagesFromAlbum(adapter: DiscountSubsidyPickImgAdapter, images: ArrayList<CommonImg>) {
        // Remaining slots are 15 minus the current non-add images; for example, 4 attached images
        // leave 11 to select.
        val num = 15 - images.filter { !it.isAdd }.size;
        //validate permissions
        val mActivity: Activity = this
        val permissions =
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        // The album opens only after all three permissions are granted. A denial is handed to
        // PermissionDeniedAction.
        AndPermission.with(mActivity as Context).runtime().permission(permissions).onGranted { strings: List<String> ->
            val mainColor = Color.parseColor("#1C7FFD")
            AlbumWrapper.image(mActivity).multipleChoice().selectCount(num).camera(true).columnCount(4).widget(
                Widget.newLightBuilder(mActivity as Context?).title("图片选择")
                    .statusBarColor(Color.WHITE).navigationBarColor(Color.WHITE).toolBarColor(Color.WHITE)
                    .mediaItemCheckSelector(Color.BLACK, mainColor).bucketItemCheckSelector(Color.BLACK, mainColor).build()
            ).onResult(object : Action<ArrayList<AlbumFile>> {
                override fun onAction(originList: ArrayList<AlbumFile>) {
                    // drop files whose size is 0
                    val result = originList.filter {
                        // File.length() also returns 0 for a path that does not exist, so such
                        // entries are dropped as well.
                        File(valueOrFallback(it.thumbPath, it.path)).length() > 0
                    }.toTypedArray()
                    val localImages = mutableListOf<CommonImg>()
                    result.forEach {
                        localImages.add(CommonImg().apply {
                            isLocal = true
                            // url and realPath pass the two album paths to valueOrFallback in
                            // opposite orders. realPath is the value that submitApplication checks
                            // for an image extension.
                            url = valueOrFallback(it.thumbPath, it.path)!!
                            realPath = valueOrFallback(it.path, it.thumbPath)!!
                        })
                    }
                    // New picks go after the existing images; the adapter and the button state are
                    // then refreshed from the shared list.
                    images.addAll(localImages)
                    refreshImageList(adapter, images)
                    onAmountChanged()
                }
            }).onCancel(NoopStringConsumer).start()
        }.onDenied(PermissionDeniedAction(mActivity)).start()
    }

    // show only the picked images, without the "add" placeholder items
    private fun refreshImageList(adapter: DiscountSubsidyPickImgAdapter, images: ArrayList<CommonImg>) {
        adapter.setNewData(images.filter { !it.isAdd } as ArrayList<CommonImg>)
    }

    companion object
}
