/*
 * Lets a user submit a repair amount and repair photos for a scratch-subsidy record, and closes
 * the page once the view model reports success. initView reads the record from the launch bundle
 * and asks ScratchSubsidyVM for its detail; the detailState observer then fills the amount field
 * and the shared imgList with the server images. imgList is one list shared by the activity, the
 * adapter listeners and PermissionGrantedAction, which appends picked photos to it. Every path
 * that changes the amount or the images ends in refreshSubmitState, and submit checks local file
 * extensions before calling updateScratchCheckInfo, whose result drives updateState.
 */
package com.brasaza.gaia.scratch_subsidy.activity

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
import com.brasaza.gaia.scratch_subsidy.adapter.ScratchSubsidyPickImgAdapter
import com.brasaza.gaia.scratch_subsidy.model.ScratchSubsidyModel
import com.brasaza.gaia.scratch_subsidy.viewmodel.ScratchSubsidyVM
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.api.widget.Widget
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import java.io.File
import kotlinx.android.synthetic.main.activity_scratch_apply.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.AnalyticsTracker
import unnamed.LiveDataBus
import unnamed.NoopStringConsumer
import unnamed.PermissionDeniedAction
import unnamed.singleClick
import unnamed.postEvent
import unnamed.NumberUtils.roundString
import unnamed.showHideBottomBtnByKeyboards
import unnamed.ToastHelper.show as toast_shorter
import unnamed.StringUtils.valueOrFallback

class ScratchSubsidyApplyActivity : BaseActivity() {

    override val layoutId = R.layout.activity_scratch_apply

    private var model: ScratchSubsidyModel? = null
    private val pickImgAdapter: ScratchSubsidyPickImgAdapter by lazy {
        ScratchSubsidyPickImgAdapter()
    }
    /**
     * Backing list of images to upload; the same instance is passed to setupAdapterListeners and
     * PermissionGrantedAction, so their additions and removals are what submit sends.
     */
    private var imgList = arrayListOf<CommonImg>()
    private val isReSubmit: Boolean by lazy {
        bundle.getBoolean(KEY_OF_IS_RE_SUBMIT, false)
    }
    private val viewModel: ScratchSubsidyVM by viewModel()

    override fun initView() {
        super.initView()
        toolbarConfig.apply {
            title = "提交维修资料"
            refresh()
        }
        disableRefreshLayout()
        showHideBottomBtnByKeyboards(btn_submit)
        // Must be read before getScratchDetail below, which uses its id; a missing extra leaves
        // model null and passes a null id.
        model = bundle.getParcelable(KEY_SCRATCH_MODEL)
        item_amount.enableAmountInput()
        item_amount.setOnContentChanged {
            refreshSubmitState()
        }
        recycler_amount_view.adapter = pickImgAdapter
        setupAdapterListeners(pickImgAdapter, imgList)
        // Starts disabled; refreshSubmitState enables it only while an amount is entered and at
        // least one image is in imgList.
        btn_submit.isEnabled = false
        btn_submit.singleClick { container ->
            AnalyticsTracker.track(
                "app_no_worry_scratch",
                "app_scratch_data_page",
                "app_click_no_worry_scratch_commit_page_ok"
            )
            submit()
        }
        // Requests the server copy of the record; the result arrives through detailState in
        // initObserver.
        viewModel.getScratchDetail(model?.id)
        AnalyticsTracker.track(
            "app_no_worry_scratch",
            "app_scratch_data_page",
            "app_click_no_worry_scratch_commit_page"
        )
    }

    override fun initObserver() {
        super.initObserver()
        observe(viewModel.updateState) { loadState ->
            when (loadState) {
                is LoadState.Loading -> {
                    showProgress()
                }
                is LoadState.Loaded -> {
                    dismissProgress()
                    toast_shorter("提交成功")
                    // Posts on the shared bus, then closes the page 1500 ms later rather than at
                    // once.
                    LiveDataBus.liveData.postEvent()
                    Handler().postDelayed({
                        finish()
                    }, 1500)
                }
                is LoadState.LoadError -> {
                    val errorMsg = loadState.exception?.message
                    dismissProgress()
                    // Only this exact message gets a blocking dialog that cannot be dismissed by
                    // back or outside touch; its single button closes the page. Any other error,
                    // including a null message, goes to a toast.
                    if (errorMsg == "图片上传失败，请退出页面重新上传") {
                        KAlertDialog.show(this) {
                            message = errorMsg
                            negativeText = "返回"
                            cancelable = false
                            canceledOnTouchOutside = false
                        }.onNegativeButtonClick {
                            it.dismiss()
                            finish()
                        }
                    } else {
                        toast_shorter(errorMsg)
                    }
                }
            }
        }
        observe(viewModel.detailState) { loadState ->
            when (loadState) {
                is LoadState.Loading -> {
                    showProgress()
                }
                is LoadState.Loaded -> {
                    dismissProgress()
                    // Replaces the bundle model with the loaded detail, so a later submit uses the
                    // id from the server data.
                    model = loadState.data()
                    fillFormFromModel()
                }
                is LoadState.LoadError -> {
                    dismissProgress()
                    toast_shorter(loadState.exception?.message)
                }
            }
        }
    }

    private fun fillFormFromModel() {
        item_amount.setContentText(model?.repairAmount?.roundString(2))
        // This local name shadows the imgList field; server images are marked non-local, so submit
        // skips the extension check for them.
        val imgList = model?.repairCertificate?.map {
            CommonImg().apply {
                isLocal = false
                url = it.valueOrFallback("")!!
                authType = model?.authType
            }
        }
        // Appends to the shared list rather than replacing it; if the cast does not yield an
        // ArrayList, nothing is added.
        this.imgList.addAll((imgList as? ArrayList<CommonImg>) ?: arrayListOf())
        pickImgAdapter.setNewData(this.imgList.filter {
            !it.isAdd
        } as ArrayList<CommonImg>)
        refreshSubmitState()
    }

    private fun submit() {
        val amount = item_amount.content
        // Both fields empty passes these two checks, but the button is disabled in that state, so
        // a click does not reach submit then.
        if (amount.isEmpty() && imgList.isNotEmpty()) {
            toast_shorter("请填写维修金额")
            return
        }
        if (amount.isNotEmpty() && imgList.isEmpty()) {
            toast_shorter("请上传产值凭证")
            return
        }
        // Only locally picked files are checked; the return exits submit itself on the first bad
        // file, so no request is sent. Example: a realPath ending ".JPG" lowercases to ".jpg" and
        // passes, while one ending ".gif" stops here.
        imgList.forEach {
            if (it.isLocal) {
                it.realPath!!.toLowerCase().let {
                    if (!(it.endsWith(".png") || it.endsWith(".jpg") || it.endsWith(".jpeg") || it.endsWith(
                            ".bmp"
                        ))
                    ) {
                        toast_shorter("请上传正确的图片格式文件")
                        return
                    }
                }
            }
        }
        viewModel.updateScratchCheckInfo(
            model?.id,
            item_amount.content,
            imgList
        )
    }

    private fun refreshSubmitState() {
        btn_submit.isEnabled =
            item_amount.content.isNotEmpty() && imgList.isNotEmpty()
    }

    private fun setupAdapterListeners(
        adapter: ScratchSubsidyPickImgAdapter,
        list: ArrayList<CommonImg>
    ) {
        // Clears any adapter data before the listeners are attached; fillFormFromModel and picking
        // supply the items later.
        adapter.setNewData(null)
        adapter.setOnItemChildClickListener { baseQuickAdapter, view, i ->
            when (view.id) {
                R.id.iv_delete -> {
                    // The same position is removed from the list and from the adapter, which
                    // assumes both hold the same images in the same order.
                    list.removeAt(i)
                    adapter.remove(i)
                    refreshSubmitState()
                }
            }
        }
        adapter.setOnItemClickListener { _, _, position ->
            if (adapter.data[position].isAdd) {
                pickImages(adapter, list)
            } else {
                adapter.data[position].let { model ->
                    PhotoPreviewActivity.Launcher.start(this@ScratchSubsidyApplyActivity, model)
                }
            }
        }
    }

    private fun pickImages(adapter: ScratchSubsidyPickImgAdapter, list: ArrayList<CommonImg>) {
        // Remaining picks under MAX_IMG; with 3 images already chosen, 15 - 3 = 12 more can be
        // selected.
        val number = MAX_IMG - list.filter { !it.isAdd }.size
        // The cast selects the Context overload of AndPermission.with; the album opens only after
        // the storage and camera permissions are granted.
        AndPermission.with(this as Context).runtime()
            .permission(
                arrayOf(
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.CAMERA"
                )
            )
            .onGranted(
                PermissionGrantedAction(
                    this,
                    number,
                    this,
                    list,
                    adapter
                )
            ).onDenied(
                PermissionDeniedAction(
                    this
                )
            ).start()
    }

    private fun updateAdapterData(
        adapter: ScratchSubsidyPickImgAdapter,
        list: ArrayList<CommonImg>
    ) {
        // Redraws from the shared list after new picks have been appended to it.
        adapter.setNewData(list.filter {
            !it.isAdd
        } as ArrayList<CommonImg>)
    }

    /**
     * 选择图片
     */
    class PermissionGrantedAction(
        private val activity: Activity,
        private val maxCount: Int,
        private val host: ScratchSubsidyApplyActivity,
        private val list: ArrayList<CommonImg>,
        private val adapter: ScratchSubsidyPickImgAdapter
    ) : Action<List<String>> {
        /**
         * The granted permission list is passed on, but openAlbum does not use it.
         */
        override fun onAction(data: List<String>) {
            openAlbum(data)
        }

        private fun openAlbum(permissions: List<String>) {
            // Multiple choice up to maxCount, with camera capture and a four-column grid; results
            // with an empty file are dropped before conversion.
            Album.image(activity).multipleChoice().selectCount(maxCount).camera(true).columnCount(4)
                .widget(Widget.newLightBuilder(activity).title("图片选择")
                    .statusBarColor(Color.WHITE)
                    .navigationBarColor(Color.WHITE)
                    .toolBarColor(Color.WHITE)
                    .mediaItemCheckSelector(Color.BLACK, Color.parseColor("#1C7FFD"))
                    .bucketItemCheckSelector(Color.BLACK, Color.parseColor("#1C7FFD"))
                    .build()
                )
                .onResult(com.yanzhenjie.album.Action<ArrayList<AlbumFile>> { list ->
                    list.filter {
                        //剔除空的imgFile
                        File(it.thumbPath.valueOrFallback(it.path)).length() > 0L
                    }.forEach {
                        // url prefers the thumbnail path and realPath prefers the full path, each
                        // falling back to the other; submit checks the extension of realPath.
                        CommonImg().apply {
                            isLocal = true
                            url = it.thumbPath.valueOrFallback(it.path)!!
                            realPath = it.path.valueOrFallback(it.thumbPath)!!
                        }.let { img ->
                            this.list.add(img)
                        }
                    }
                    // Picks were appended to the shared list, so the adapter contents and the
                    // button state are refreshed from it.
                    host.updateAdapterData(adapter, this.list)
                    host.refreshSubmitState()
                })
                .onCancel(NoopStringConsumer).start()
        }
    }

    companion object {
        /**
         * Caps the total number of images that pickImages allows.
         */
        private const val MAX_IMG: Int = 15
        /**
         * Bundle key for the parcelable model read in initView.
         */
        const val KEY_SCRATCH_MODEL = "KEY_SCRATCH_MODEL"
        const val KEY_OF_IS_RE_SUBMIT = "KEY_OF_IS_RE_SUBMIT"
    }
}
