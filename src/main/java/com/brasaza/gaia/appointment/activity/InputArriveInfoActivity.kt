/*
 * Collects a maintenance amount and up to six evidence images for one appointment and sends both
 * through InputArriveInfoVM. In change mode it first loads the saved ArriveInfo, whose price and
 * evidence urls fill the form; otherwise it starts empty. imgList is the source for the images:
 * picks and loads rebuild the adapter from a copy of it, and deletes remove the same position from
 * both. Success posts detail and list refresh events and closes the screen.
 */
package com.brasaza.gaia.appointment.activity

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.adapter.PickImgAdapter
import com.brasaza.gaia.appointment.model.ArriveInfo
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.appointment.viewmodel.InputArriveInfoVM
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import com.yanzhenjie.album.Action
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.api.widget.Widget
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission
import java.io.File
import unnamed.AlbumWrapper
import unnamed.LongLiveDataHolder
import unnamed.NoopStringConsumer
import unnamed.PermissionDeniedAction
import unnamed.StringUtils.valueOrFallback
import unnamed.ToastHelper
import unnamed.ViewModelResolver
import unnamed.postEvent

/**
 * 补全/修改到店数据：维保金额 + 凭证照片，提交后回写到预约单
 */
class InputArriveInfoActivity : BaseActivity() {

    override val layoutId: Int = R.layout.activity_input_arrive_info

    private val viewModel: InputArriveInfoVM by lazy { ViewModelResolver.getViewModel(this, InputArriveInfoVM::class, null, null) }

    private val appointId: Int by lazy { bundle.getInt("KEY_OF_INTENT_APPOINT_ID") }

    /**
     * Both keys are read once, on first use; isChange defaults to false, giving the fill-in title
     * and no initial load.
     */
    private val isChange: Boolean by lazy { bundle.getBoolean("KEY_OF_INTENT_IS_CHANGE", false) }

    private val imgAdapter by lazy { PickImgAdapter() }

    private val imgList = arrayListOf<CommonImg>()

    /**
     * Configured before super.onCreate; the title follows isChange and the right-hand action calls
     * submit.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        toolbarConfig.apply {
            title = if (isChange) "修改到店数据" else "补全到店数据"
            rightTitle = "提交"
            rightClickAction = { submit() }
        }
        super.onCreate(savedInstanceState)
    }

    override fun initView() {
        super.initView()
        disableRefreshLayout()
        findViewById<RecyclerView>(R.id.recycler_view).adapter = imgAdapter
        imgAdapter.setNewData(null)
        imgAdapter.setOnItemChildClickListener { _, view, position ->
            if (view.id == R.id.iv_delete) {
                // The same position leaves imgList and the adapter, so the images submitted match
                // the ones shown.
                imgList.removeAt(position)
                imgAdapter.remove(position)
            }
        }
        // An isAdd item opens the picker; any other item opens a preview of that image.
        imgAdapter.setOnItemClickListener { _, _, position ->
            if (imgAdapter.data[position].isAdd) pickImages()
            else PhotoPreviewActivity.start(this, imgAdapter.data[position])
        }
    }

    /**
     * Only change mode loads saved data; a new entry starts with an empty form.
     */
    override fun initData() {
        if (isChange) viewModel.getArriveInfo(appointId)
    }

    private fun pickImages() {
        AndPermission.with(this as Context)
            .runtime()
            .permission(Permission.Group.STORAGE)
            .onGranted {
                // Runs only after storage permission is granted; the album may add 6 minus the
                // listed images, for example four more when two are shown, and offers the camera
                // too.
                AlbumWrapper
                    .image(this)
                    .multipleChoice()
                    .selectCount(6 - imgList.size)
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
                    .onResult(Action<ArrayList<AlbumFile>> { files ->
                        imgList.addAll(files.filter { File(valueOrFallback(it.thumbPath, it.path)).length() > 0 }.map {
                            // Files whose thumbnail, or original path without one, is empty or
                            // absent on disk were dropped just before; each kept file shows its
                            // thumbnail and keeps the original as realPath.
                            CommonImg().apply {
                                isLocal = true
                                url = valueOrFallback(it.thumbPath, it.path)!!
                                realPath = valueOrFallback(it.path, it.thumbPath)!!
                            }
                        })
                        // The adapter gets a copy, so later changes to imgList reach it only
                        // through the next setNewData or a matching remove.
                        imgAdapter.setNewData(ArrayList(imgList))
                    })
                    .onCancel(NoopStringConsumer)
                    .start()
            }
            .onDenied(PermissionDeniedAction(this))
            .start()
    }

    override fun initObserver() {
        super.initObserver()
        observe(viewModel.arriveInfoState) { state ->
            when (state) {
                is LoadState.Loading -> showProgress()
                is LoadState.Loaded -> {
                    dismissProgress()
                    val info = state.data<ArriveInfo>()
                    info?.price?.let { findViewById<EditText>(R.id.edit_price).setText(it.toString()) }
                    // Loaded evidence replaces any images already listed, and each url carries the
                    // info's authType.
                    imgList.clear()
                    info?.evidence?.forEach { imgList.add(CommonImg(url = it, authType = info.authType)) }
                    imgAdapter.setNewData(ArrayList(imgList))
                }
                is LoadState.LoadError -> {
                    dismissProgress()
                    ToastHelper.show(state.exception?.message)
                }
            }
        }
        observe(viewModel.commitState) { state ->
            when (state) {
                is LoadState.Loading -> showProgress()
                is LoadState.Loaded -> {
                    dismissProgress()
                    ToastHelper.show("提交成功")
                    LongLiveDataHolder.bookingDetailRefresh.postEvent()
                    LongLiveDataHolder.bookingListRefresh.postEvent()
                    finish()
                }
                is LoadState.LoadError -> {
                    dismissProgress()
                    ToastHelper.show(state.exception?.message)
                }
            }
        }
    }

    private fun submit() {
        // An empty or non-numeric amount stops the submit with a prompt; images are optional and
        // may be empty.
        val price = findViewById<EditText>(R.id.edit_price).text.toString().trim().toDoubleOrNull()
        if (price == null) {
            ToastHelper.show("请输入维保金额")
            return
        }
        // orderId is the appointment id; the current imgList, local picks and loaded urls alike,
        // goes along with the info.
        viewModel.commitArriveInfo(ArriveInfo(price = price, orderId = appointId), imgList)
    }
}
