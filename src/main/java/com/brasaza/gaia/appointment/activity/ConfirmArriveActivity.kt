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
import unnamed.apd
import unnamed.bxi
import unnamed.postTimestamp
import unnamed.resolveVM
import unnamed.singleClick

class ConfirmArriveActivity : BaseActivity() {

    override val layoutId = R.layout.activity_confirm_arrive
    private val imgAdapter: PickImgAdapter by lazy {  PickImgAdapter() }
    private val appointId by lazy { bundle.getInt("KEY_OF_INTENT_APPOINT_ID") }
    private val isChange by lazy { bundle.getBoolean("KEY_OF_IS_CHANGE", false) }
    private val selectedImages: ArrayList<CommonImg> = arrayListOf()
    private var arriveTime: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        toolbarConfig.setTitle("确认到店")
        // The title is set before super.onCreate so the toolbar config is already in place during
        // base setup.
        super.onCreate(savedInstanceState)
    }

    private val viewModel: ConfirmArriveVM by resolveVM()

    override fun initView() {
        super.initView()
        disableRefreshLayout()
        arriveTime = DateUtils.formatIso8601(Date())

        // 1000 ms singleClick stops a double tap from opening two pickers or sending two submits.
        item_arrive_time.singleClick(1000L) {
            DatePickerHelper.showDatePicker(
                    this@ConfirmArriveActivity,
                    "到店时间",
                    initDate = Calendar.getInstance()) {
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
        imgAdapter.a(null)
        imgAdapter.a(apd.a { adapter, view, position ->
            if (view.id == R.id.iv_delete) {
                // The same position indexes both lists, so they stay aligned only while
                // selectedImages holds no isAdd entries, since the adapter shows selectedImages
                // without them.
                selectedImages.removeAt(position)
                imgAdapter.b(position)
            }
        })
        imgAdapter.a(apd.b { adapter, view, position ->
            if ((imgAdapter.i()[position] as CommonImg).isAdd) {
                pickImages()
            } else {
                PhotoPreviewActivity.start(this@ConfirmArriveActivity, imgAdapter.i()[position] as CommonImg)
            }
        })
    }

    override fun initData() {
        super.initData()
        // Saved arrival info is loaded only when changing an existing record.
        if (isChange)   viewModel.getArriveAuditInfo(appointId)
    }

    /**
     * 选择图片
     */
    private fun pickImages() {
        //最多可选6张图片
        val currentSize = selectedImages.filter { !it.isAdd }.size
        // At most 6 images in all, so with 2 already chosen the picker allows 4 more; isAdd
        // entries don't count.
        val sizeLimit = 6 - currentSize

        AndPermission.with(this as Context)
                .runtime()
                .permission(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA))
                .onGranted {

                    val widget = Widget.b(this)
                            .a("图片选择")
                            .a(Color.WHITE)
                            .c(Color.WHITE)
                            .b(Color.WHITE)
                            .a(Color.BLACK, Color.parseColor("#1C7FFD"))
                            .b(Color.BLACK, Color.parseColor("#1C7FFD"))
                            .a()
                    bxi
                            .b(this)
                            .b()
                            .b(sizeLimit)
                            .a(true)
                            .a(4)
                            .a(widget)
                            .a({ res ->

                                val filterImgs = res.filter { file -> File(StringUtils.orDefault(file.d(), file.a())).length() > 0 }
                                selectedImages.addAll(filterImgs.map { file ->
                                    CommonImg().let { img ->
                                        img.local = true
                                        // url prefers the first path and realPath the other, each
                                        // falling back to the other one.
                                        img.url = StringUtils.orDefault(file.d(), file.a())!!
                                        img.realPath = StringUtils.orDefault(file.a(), file.d())!!
                                        img
                                    }
                                })
                                refreshImages()

                            }).b(NoopStringConsumer).a()

                }
                .onDenied(PermissionDeniedAction(this))
                .start()
    }

    private fun refreshImages() {
        imgAdapter.a(selectedImages.filter { !it.isAdd })
    }

    /**
     * 提交到店
     */
    private fun submit(isMaintained: Boolean) {
        // Both checks are needed: arriveTime already defaults to now, but the displayed time stays
        // empty until the user picks one or saved info loads, so a new arrival can't be submitted
        // without an explicit choice.
        if (arriveTime == null || item_arrive_time.content.isEmpty()) {
            ToastHelper.show("请选择到店时间")
            return
        }
        if (isMaintained) {
            // 1 means maintained and 0 not maintained.
            viewModel.confirmArrive(appointId, arriveTime, 1, selectedImages)
        } else {
            viewModel.confirmArrive(appointId, arriveTime, 0, selectedImages)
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
                LongLiveDataHolder.longLiveData1.postTimestamp()
                LongLiveDataHolder.longLiveData2.postTimestamp()

                val confirmArriveResult = it.data()
                // Missing result data counts as an audit failure and shows the manual-audit
                // message.
                val isSuccess = confirmArriveResult?.isSuccess ?: false
                if(isSuccess) {
                    //系统审核成功
                    ToastHelper.show("确认到店系统已审核通过")

                }else{
                    //系统审核失败，进入人工审核
                    ToastHelper.show("系统审核失败，已提交人工审核，请及时关注审核结果")
                }
                // The 1.5 second delay keeps the toast on screen before the page closes.
                Handler().postDelayed({ finish() }, 1500)
            }
            if (it is LoadState.LoadError) {
                dismissProgress()
                val message = it.exception?.message
                when (message) {
                    "图片上传失败，请退出页面重新上传" -> {
                        KAlertDialog.show(this@ConfirmArriveActivity) {
                            this.setMessage(message)
                            this.setPositiveText("返回")
                            this.setCancelable(false)
                            this.setCanceledOnTouchOutside(false)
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

                // Null data is treated as empty info: no evidence images, and arriveTime becomes
                // whatever ArriveAuditInfo() holds.
                val arriveAuditInfo = it.data()?: ArriveAuditInfo()
                selectedImages.addAll((arriveAuditInfo.evidence?.map {
                    CommonImg().let { img ->
                        img.local = false
                        // A null evidence entry becomes an empty url instead of failing.
                        img.url = StringUtils.orDefault(it, "")!!
                        img.authType = arriveAuditInfo.authType
                        img
                    }
                } as? ArrayList<CommonImg>) ?: arrayListOf())

                this.arriveTime = arriveAuditInfo.arriveTime
                item_arrive_time.setContentText(DateUtils.toDateTimeText(arriveTime))
                imgAdapter.a(selectedImages.filter { !it.isAdd })
            }

            if (it is LoadState.LoadError) {
                dismissProgress()
            }
        }
    }

    companion object
}
