/*
 * Confirms that a customer arrived for an appointment: the user picks an arrival time, attaches up
 * to six photos, and submits the visit as maintained or not maintained through ConfirmArriveVM.
 * `selectedImages` is the list the screen keeps, and the adapter's data is rebuilt from it each
 * time images are added or loaded. In change mode, `initData` asks for the existing audit info,
 * and its observer fills in the time and the earlier evidence images. The `confirmState` observer
 * shows progress, reports the audit result or error, refreshes the booking screens and closes the
 * page.
 */
package com.brasaza.gaia.appointment.activity

import android.Manifest
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.adapter.PickImgAdapter
import com.brasaza.gaia.appointment.model.ArriveAuditInfo
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.appointment.model.ConfirmArriveResult
import com.brasaza.gaia.appointment.viewmodel.ConfirmArriveVM
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.extension.KAlertDialog
import com.brasaza.gaia.core.net.LoadState
import com.yanzhenjie.album.api.widget.Widget
import com.yanzhenjie.permission.AndPermission
import java.io.File
import java.util.Calendar
import java.util.Date
import kotlinx.android.synthetic.main.activity_confirm_arrive.*
import unnamed.DatePickerHelper
import unnamed.DateUtils
import unnamed.LongLiveDataHolder
import unnamed.NoopStringConsumer
import unnamed.PermissionDeniedAction
import unnamed.StringUtils
import unnamed.ToastHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.yanzhenjie.album.Album
import unnamed.postEvent
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.singleClick

class ConfirmArriveActivity : BaseActivity() {

    override val layoutId = R.layout.activity_confirm_arrive
    private val imgAdapter: PickImgAdapter by lazy {  PickImgAdapter() }
    /**
     * Read from the intent extras the first time it is used. `getInt` yields 0 when the key is
     * absent.
     */
    private val appointId by lazy { bundle.getInt("KEY_OF_INTENT_APPOINT_ID") }
    private val isChange by lazy { bundle.getBoolean("KEY_OF_IS_CHANGE", false) }
    /**
     * Deleting an image removes the same position here and in the adapter. The two lists stay
     * aligned only while the adapter holds these items in this order.
     */
    private val selectedImages: ArrayList<CommonImg> = arrayListOf()
    /**
     * An ISO 8601 string that is sent to the server. It starts as the current time and is replaced
     * by the picker or by the loaded audit info.
     */
    private var arriveTime: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        toolbarConfig.title = "确认到店"
        super.onCreate(savedInstanceState)
    }

    private val viewModel: ConfirmArriveVM by viewModel()

    override fun initView() {
        super.initView()
        disableRefreshLayout()
        // The row text is not set here, so `submit` still refuses until a time is picked or
        // loaded, even though this default is non-null.
        arriveTime = DateUtils.formatIso8601(Date())

        item_arrive_time.singleClick(1000L) {
            DatePickerHelper.showDatePicker(
                    this@ConfirmArriveActivity,
                    "到店时间",
                    initDateTime = Calendar.getInstance()) {
                // The raw picker string is stored for submission, and a formatted form is shown in
                // the row.
                arriveTime = it
                item_arrive_time.setContentText(DateUtils.toDateTimeText(arriveTime))
            }
        }

        btn_not_maintained.singleClick(1000L) {
            submit(false)
        }

        btn_maintained.singleClick(1000L) {
            submit(true)
        }

        recycler_view.adapter = imgAdapter
        // The image list starts empty.
        imgAdapter.setNewData(null)
        imgAdapter.setOnItemChildClickListener(BaseQuickAdapter.OnItemChildClickListener { adapter, view, position ->
            if (view.id == R.id.iv_delete) {
                selectedImages.removeAt(position)
                imgAdapter.remove(position)
            }
        })
        imgAdapter.setOnItemClickListener(BaseQuickAdapter.OnItemClickListener { adapter, view, position ->
            if ((imgAdapter.data[position] as CommonImg).isAdd) {
                pickImages()
            } else {
                PhotoPreviewActivity.start(this@ConfirmArriveActivity, imgAdapter.data[position] as CommonImg)
            }
        })
    }

    override fun initData() {
        super.initData()
        // Earlier audit data is fetched only when editing an existing arrival confirmation.
        if (isChange)   viewModel.getArriveAuditInfo(appointId)
    }

    /**
     * 选择图片
     */
    private fun pickImages() {
        //最多可选6张图片
        val currentSize = selectedImages.filter { !it.isAdd }.size
        // The remaining quota: with 2 images already chosen, up to 4 more can be picked.
        val sizeLimit = 6 - currentSize

        // The album opens only after the storage and camera permissions are granted; a denial goes
        // to `PermissionDeniedAction`.
        AndPermission.with(this as Context)
                .runtime()
                .permission(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA))
                .onGranted {

                    val widget = Widget.newLightBuilder(this)
                            .title("图片选择")
                            .statusBarColor(Color.WHITE)
                            .navigationBarColor(Color.WHITE)
                            .toolBarColor(Color.WHITE)
                            .mediaItemCheckSelector(Color.BLACK, Color.parseColor("#1C7FFD"))
                            .bucketItemCheckSelector(Color.BLACK, Color.parseColor("#1C7FFD"))
                            .build()
                    Album
                            .image(this)
                            .multipleChoice()
                            .selectCount(sizeLimit)
                            .camera(true)
                            .columnCount(4)
                            .widget(widget)
                            .onResult({ res ->

                                val filterImgs = res.filter { file -> File(StringUtils.valueOrFallback(file.thumbPath, file.path)).length() > 0 }
                                // Results whose file (thumbnail first, else original) is empty or
                                // missing are dropped, because `File.length()` gives 0 in both
                                // cases. The rest become local images.
                                selectedImages.addAll(filterImgs.map { file ->
                                    CommonImg().let { img ->
                                        img.isLocal = true
                                        // The display URL prefers the thumbnail, while `realPath`
                                        // prefers the original file; each falls back to the other.
                                        img.url = StringUtils.valueOrFallback(file.thumbPath, file.path)!!
                                        img.realPath = StringUtils.valueOrFallback(file.path, file.thumbPath)!!
                                        img
                                    }
                                })
                                refreshImages()

                            }).onCancel(NoopStringConsumer).start()

                }
                .onDenied(PermissionDeniedAction(this))
                .start()
    }

    private fun refreshImages() {
        // Rebuilds the adapter data from `selectedImages`, skipping entries flagged `isAdd`.
        imgAdapter.setNewData(selectedImages.filter { !it.isAdd })
    }

    /**
     * 提交到店
     */
    private fun submit(isMaintained: Boolean) {
        // Both checks are needed because `arriveTime` is already non-null from `initView`. The
        // filled-in row text is what shows a time was actually chosen or loaded.
        if (arriveTime == null || item_arrive_time.content.isEmpty()) {
            ToastHelper.show("请选择到店时间")
            return
        }
        if (isMaintained) {
            // The maintained choice is sent as 1; the not-maintained branch sends 0.
            viewModel.confirmArrive(appointId, arriveTime!!, 1, selectedImages)
        } else {
            viewModel.confirmArrive(appointId, arriveTime!!, 0, selectedImages)
        }
    }

    override fun initObserver() {
        super.initObserver()
        observe(viewModel.confirmState) {
            if(it is LoadState.Loading){
                showProgress()
            }

            if (it is LoadState.Loaded) {
                dismissProgress()

                //更新信息
                LongLiveDataHolder.bookingDetailRefresh.postEvent()
                LongLiveDataHolder.bookingListRefresh.postEvent()

                val confirmArriveResult = it.data<ConfirmArriveResult>()
                // A missing result counts as failure and shows the manual-review message.
                val isSuccess = confirmArriveResult?.isSuccess ?: false
                if(isSuccess) {
                    //系统审核成功
                    ToastHelper.show("确认到店系统已审核通过")

                }else{
                    //系统审核失败，进入人工审核
                    ToastHelper.show("系统审核失败，已提交人工审核，请及时关注审核结果")
                }
                // Finishing 1.5 seconds later leaves the toast visible before the screen closes.
                Handler().postDelayed({ finish() }, 1500)
            }
            if (it is LoadState.LoadError) {
                dismissProgress()
                val message = it.exception?.message
                // The image-upload failure gets a dialog that cannot be dismissed except by its
                // button, which closes the screen; any other message is only toasted.
                when (message) {
                    "图片上传失败，请退出页面重新上传" -> {
                        KAlertDialog.show(this@ConfirmArriveActivity) {
                            this.message = message
                            this.positiveText = "返回"
                            this.cancelable = false
                            this.canceledOnTouchOutside = false
                        }.onPositiveButtonClick { alert ->
                            alert.dismiss()
                            this@ConfirmArriveActivity.finish()
                        }
                    }
                    else -> {
                        ToastHelper.show(message)
                    }
                }
            }
        }

        observe(viewModel.arriveAuditState) {
            if(it is LoadState.Loading){
                showProgress()
            }

            if (it is LoadState.Loaded) {
                dismissProgress()

                // Null data becomes an empty `ArriveAuditInfo`, so no images are added and
                // `arriveTime` becomes whatever that default holds.
                val arriveAuditInfo = it.data()?: ArriveAuditInfo()
                // Stored evidence URLs become remote images tagged with the audit's `authType`. A
                // null evidence list or a failed cast adds nothing.
                selectedImages.addAll((arriveAuditInfo.evidence?.map {
                    CommonImg().let { img ->
                        img.isLocal = false
                        img.url = StringUtils.valueOrFallback(it, "")!!
                        img.authType = arriveAuditInfo.authType
                        img
                    }
                } as? ArrayList<CommonImg>) ?: arrayListOf())

                // The loaded time replaces the default even when it is null, in which case
                // `submit` will ask for a time again.
                this.arriveTime = arriveAuditInfo.arriveTime
                item_arrive_time.setContentText(DateUtils.toDateTimeText(arriveTime))
                imgAdapter.setNewData(selectedImages.filter { !it.isAdd })
            }

            // On error only the progress is hidden, and the screen keeps its default time and
            // empty images.
            if (it is LoadState.LoadError) {
                dismissProgress()
            }
        }
    }

    companion object
}
