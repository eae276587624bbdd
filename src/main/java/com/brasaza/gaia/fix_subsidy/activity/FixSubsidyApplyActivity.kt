/*
 * Lets the user enter a repair amount and attach up to 15 proof images for a repair subsidy
 * record, then submit both through FixSubsidyVM. initView sets up the amount field, the image
 * adapter and the submit button, then requests the record's detail by the id of the model passed
 * in the bundle. initObserver fills the form from that detail and reacts to the submit result with
 * progress, messages or closing the screen. imageList is the shared state: server detail, picking
 * and deleting all change it, and the adapter is rebuilt from it with isAdd entries filtered out.
 * The submit button is enabled only while both the amount text and imageList are non-empty.
 */
package com.brasaza.gaia.fix_subsidy.activity

import android.Manifest
import android.graphics.Color
import android.os.Handler
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.activity.PhotoPreviewActivity
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.extension.KAlertDialog
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.widget.GaiaButton
import com.brasaza.gaia.fix_subsidy.adapter.FixSubsidyPickImgAdapter
import com.brasaza.gaia.fix_subsidy.model.FixSubsidyModel
import com.brasaza.gaia.fix_subsidy.viewmodel.FixSubsidyVM
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.api.widget.Widget
import com.yanzhenjie.permission.AndPermission
import java.io.File
import kotlinx.android.synthetic.main.activity_fix_apply.*
import unnamed.AlbumWrapper
import unnamed.AnalyticsTracker
import com.yanzhenjie.album.Action
import unnamed.KeyboardUtils
import unnamed.LongCacheHolder
import unnamed.NoopStringConsumer
import unnamed.PermissionDeniedAction
import unnamed.StringUtils.valueOrFallback
import unnamed.singleClick
import unnamed.postEvent
import unnamed.NumberUtils.roundString
import unnamed.ToastHelper.show as showMessage
import org.koin.androidx.viewmodel.ext.android.viewModel

class FixSubsidyApplyActivity : BaseActivity() {
    override val layoutId: Int = R.layout.activity_fix_apply
    private val adapter by lazy { FixSubsidyPickImgAdapter() }
    private var model: FixSubsidyModel? = null
    /**
     * Images sent on submit; deletion removes the same index from this list and from the adapter,
     * so their order must match.
     */
    private val imageList = arrayListOf<CommonImg>()
    private val reSubmitFlag by lazy { bundle.getBoolean("KEY_OF_IS_RE_SUBMIT", false) }

    private val viewModel: FixSubsidyVM by viewModel()
    override fun initView() {
        super.initView()

        toolbarConfig.apply {
            title = "提交维修资料"
        }.refresh()
        disableRefreshLayout()

        val mBtnCommit = findViewById<GaiaButton>(R.id.btn_submit)
        KeyboardUtils.showHideBottomBtnByKeyboards(this, mBtnCommit)

        // The bundle model mainly supplies the id for the detail request; it is replaced once the
        // detail loads.
        model = bundle.getParcelable("KEY_FIX_MODEL")

        item_amount.enableAmountInput()
        item_amount.setOnContentChanged { updateSubmitButton() }

        recycler_amount_view.adapter = adapter
        setupAdapterListeners(adapter, imageList)

        // Starts disabled; updateSubmitButton enables it after both an amount and an image are
        // present.
        btn_submit.isEnabled = false
        btn_submit.singleClick(10_000L) {
            AnalyticsTracker.track(
                "app_sxx",
                "app_scratch_data_page",
                "app_click_sxx_commit_page_ok"
            )
            onSubmitClicked()
        }
        // The id is null if the bundle carried no model.
        viewModel.getFixDetail(model?.id)
        AnalyticsTracker.track(
            "app_sxx",
            "app_scratch_data_page",
            "app_click_sxx_commit_page"
        )
    }

    override fun initObserver() {
        super.initObserver()

        observe(viewModel.updateCheckState) {
            if (it is LoadState.Loading) {
                showProgress()
            }

            if (it is LoadState.Loaded) {
                dismissProgress()
                showMessage("提交成功")
                // Publishes the submission time on LongCacheHolder.fixSubmitted so observers
                // elsewhere can react to it.
                LongCacheHolder.fixSubmitted.postValue(System.currentTimeMillis())
                // Waits 1500 ms before closing so the success message can be seen.
                Handler().postDelayed({
                    finish()
                }, 1500)
            }

            if (it is LoadState.LoadError) {
                dismissProgress()
                val message = it.exception?.message
                // This exact upload-failure message gets a non-cancelable dialog whose button
                // closes the screen; any other error is only shown as a message.
                if (message != null && message == "图片上传失败，请退出页面重新上传") {
                    KAlertDialog.show(this) {
                        this.message = message
                        positiveText = "返回"
                        negativeText = ""
                        cancelable = false
                    }.onPositiveButtonClick {
                        it.dismiss()
                        finish()
                    }
                } else {
                    showMessage(message)
                }
            }
        }
        observe(viewModel.fixDetailState) {
            if (it is LoadState.Loading) {
                showProgress()
            }

            if (it is LoadState.Loaded) {
                dismissProgress()
                // The server copy replaces the bundle model, so the later submit uses the id
                // returned here.
                model = it.data()
                fillFromModel()
            }

            if (it is LoadState.LoadError) {
                dismissProgress()
                showMessage(it.exception?.message)
            }
        }
    }

    private fun fillFromModel() {
        item_amount.setContentText(
            model?.repairAmount?.let {
                it.roundString(2)
            }
        )

        // A null repairCertificate, or a result that is not an ArrayList, leaves toList null and
        // adds no images.
        val toList =
            model?.repairCertificate?.map {
                CommonImg().apply {
                    isLocal = false
                    url = it.valueOrFallback("")!!
                    authType = model?.authType
                }
            } as? ArrayList<CommonImg>
        // Appends to whatever imageList already holds instead of replacing it.
        imageList.addAll(toList ?: arrayListOf())
        adapter.setNewData(imageList.filter { !it.isAdd })
        updateSubmitButton()
    }

    private fun onSubmitClicked() {
        val inputAmount = item_amount.content.length
        // For example, 2 images with no amount shows the amount prompt; an amount with no images
        // shows the voucher prompt instead.
        if(inputAmount == 0 && imageList.isNotEmpty()) {
            showMessage("请填写维修金额")
            return
        }

        if (inputAmount > 0 && imageList.isEmpty()) {
            showMessage("请上传产值凭证")
            return
        }


        // Only locally picked images are checked, by lower-cased extension, so "a.JPG" passes and
        // "a.heic" blocks the submit; the return leaves onSubmitClicked entirely.
        imageList.forEach { img ->
            if (img.isLocal) {
                val fileType = img.realPath.toLowerCase()
                if (!fileType.endsWith(".png") &&
                    !fileType.endsWith(".jpg") &&
                    !fileType.endsWith(".jpeg") &&
                    !fileType.endsWith(".bmp")
                ) {
                    showMessage("请上传正确的图片格式文件")
                    return
                }
            }
        }

        val fixCheckModelVm = model
        // The amount is sent as the raw text from the field, together with the server and local
        // images.
        viewModel.updateFixCheckInfo(fixCheckModelVm?.id, item_amount.content, imageList)
    }

    private fun updateSubmitButton() {
        btn_submit.isEnabled = item_amount.content.isNotEmpty() && imageList.isNotEmpty()
    }

    private fun setupAdapterListeners(
        adapter: FixSubsidyPickImgAdapter,
        list: ArrayList<CommonImg>
    ) {
        // Clears the adapter before any data arrives, so it shows no stale rows.
        adapter.setNewData(null)
        adapter.setOnItemChildClickListener { _, view, i ->
            if (view.id == R.id.iv_delete) {
                // Removes by position from both the list and the adapter, then re-checks whether
                // submit is still allowed.
                list.removeAt(i)
                adapter.remove(i)
                updateSubmitButton()
            }
        }
        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.data[position].isAdd
            if (item) {
                requestImagePick(adapter, list)
            } else {
                val data = adapter.data[position] as CommonImg
                PhotoPreviewActivity.start(this, data)
            }
        }

    }

    private fun requestImagePick(adapter: FixSubsidyPickImgAdapter, list: ArrayList<CommonImg>) {
        // Counts only real images so the picker limit matches what is already attached.
        val selectedNum = list.filter {
            !it.isAdd
        }
        // remaining slots out of at most 15 images
        val supNum = 15 - selectedNum.size

        // The picker opens only after storage and camera permissions are granted; a denial is
        // handed to PermissionDeniedAction.
        AndPermission.with(this)
            .runtime()
            .permission(
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                )
            )
            .onGranted {
                // With 3 images already attached, supNum is 12, so at most 12 more can be
                // selected.
                AlbumWrapper.image(this)
                    .multipleChoice().selectCount(supNum).camera(true).columnCount(4)
                    .widget(
                        Widget.newLightBuilder(this).title("图片选择").statusBarColor(Color.WHITE).navigationBarColor(Color.WHITE)
                            .toolBarColor(Color.WHITE).mediaItemCheckSelector(Color.BLACK, Color.parseColor("#1C7FFD"))
                            .bucketItemCheckSelector(Color.BLACK, Color.parseColor("#1C7FFD")).build()
                    ).onResult(object : Action<java.util.ArrayList<AlbumFile>> {
                        override fun onAction(originList: java.util.ArrayList<AlbumFile>) {
                            // Drops files whose size is 0, which also covers paths that do not
                            // exist, since File.length() returns 0 for them.
                            val mapList = originList.filter { file ->
                                val realFile = File(file.thumbPath.valueOrFallback(file.path))
                                realFile.length() > 0
                            }.map { file ->
                                CommonImg().apply {
                                    isLocal = true
                                    // The thumbnail path is preferred for display, while realPath
                                    // prefers the original file, which is what the extension check
                                    // looks at.
                                    url = file.thumbPath.valueOrFallback(file.path)!!
                                    realPath = file.path.valueOrFallback(file.thumbPath)!!
                                }
                            }
                            // New picks go after existing images, keeping the order the adapter
                            // shows.
                            list.addAll(mapList)

                            setAdapterImages(adapter, list)
                            updateSubmitButton()
                        }
                    })
                    .onCancel(NoopStringConsumer)
                    .start()
            }
            .onDenied(PermissionDeniedAction(this))
            .start()
    }

    /**
     * Rebuilds the adapter from the whole list, leaving out isAdd entries.
     */
    private fun setAdapterImages(adapter: FixSubsidyPickImgAdapter, list: ArrayList<CommonImg>) {
        val filter = list.filter {
            !it.isAdd
        }
        adapter.setNewData(filter)
    }

    companion object
}
