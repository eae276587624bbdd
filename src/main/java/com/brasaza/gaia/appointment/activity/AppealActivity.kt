/*
 * Drives the screen where the user files or edits an appeal for an appointment: arrival and leave
 * times, a maintenance flag and up to six evidence images, submitted through AppealVM. The intent
 * bundle supplies the appointment id, an edit flag and an optional IsAppealInfo. In edit mode,
 * initData asks the view model for the saved appeal, and the appealState observer replaces
 * appealInfo and appends its evidence to imgList. Every picker or image change writes into
 * appealInfo or imgList and then calls refreshViews or refreshAdapter, which rebuild the display
 * from those two fields. After a successful commit, the screen posts booking refresh events, then
 * either opens AppealResultActivity or shows a toast, and closes.
 */
package com.brasaza.gaia.appointment.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import androidx.core.view.isVisible
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.adapter.PickImgAdapter
import com.brasaza.gaia.appointment.model.AppealInfo
import com.brasaza.gaia.appointment.model.AppealResult
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.appointment.model.IsAppealInfo
import com.brasaza.gaia.appointment.viewmodel.AppealVM
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.extension.KAlertDialog
import com.brasaza.gaia.core.net.LoadState
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.api.widget.Widget
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission
import java.io.File
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_appeal.*
import unnamed.AlbumWrapper
import com.yanzhenjie.album.Action
import unnamed.DatePickerHelper
import unnamed.LongLiveDataHolder
import unnamed.NoopStringConsumer
import unnamed.PermissionDeniedAction
import unnamed.ToastHelper
import unnamed.ViewModelResolver
import unnamed.postEvent
import unnamed.DateUtils.toDateTimeText
import unnamed.StringUtils.valueOrFallback

class AppealActivity : BaseActivity() {

  override val layoutId: Int = R.layout.activity_appeal

  /**
   * Its data is replaced wholesale by refreshAdapter with the non-placeholder entries of imgList.
   */
  private val imgAdapter by lazy { PickImgAdapter() }

  private val viewModel: AppealVM by lazy { ViewModelResolver.getViewModel(this, AppealVM::class, null, null) }

  /**
   * Bundle.getInt yields 0 when the key is absent.
   */
  private val appointId: Int by lazy { bundle.getInt("KEY_OF_INTENT_APPOINT_ID") }

  private val isChange: Boolean by lazy { bundle.getBoolean("KEY_OF_INTENT_IS_CHANGE", false) }

  /**
   * When present, this can hide image picking in initView, and it makes a successful commit open
   * the result screen instead of a toast.
   */
  private val appealInfoArg: IsAppealInfo? by lazy { bundle.getParcelable<IsAppealInfo>("KEY_OF_IS_APPEAL_INFO") }

  /**
   * The form model that submit sends; the appealState observer may swap in a new instance.
   */
  private var appealInfo = AppealInfo()
  /**
   * Holds both locally picked images and remote evidence loaded in edit mode; all of it is passed
   * to commitAppeal.
   */
  private var imgList = arrayListOf<CommonImg>()

  override fun onCreate(savedInstanceState: Bundle?) {
    toolbarConfig.apply {
      title = "申诉"
      rightTitle = "提交"
      rightClickAction = { submit() }
    }
    super.onCreate(savedInstanceState)
    appealInfo.apply {
      orderId = appointId
    }
    refreshViews()
    recycler_view.adapter = imgAdapter
    // Starts the adapter empty until refreshAdapter fills it.
    imgAdapter.setNewData(null)
  }

  override fun initView() {
    super.initView()
    disableRefreshLayout()
    // This is true only when the argument exists and both flags are exactly true, so a null
    // argument or null flags keep the picture row visible.
    val onlineAppeal = appealInfoArg?.let { it.appeal == true && it.first == true } ?: false
    item_pic.isVisible = !onlineAppeal
    recycler_view.isVisible = !onlineAppeal
    imgAdapter.setOnItemChildClickListener { adapter, view, position ->
      when (view.id) {
        R.id.iv_delete -> {
          // Removes the entry from the list and from the adapter at the same position, keeping the
          // two in step.
          imgList.removeAt(position)
          imgAdapter.remove(position)
        }
      }
    }
    imgAdapter.setOnItemClickListener { adapter, view, position ->
      if (imgAdapter.data[position].isAdd) {
        AndPermission.with(this as Context)
          .runtime()
          .permission(Permission.Group.STORAGE)
          .onGranted { pickImages() }
          .onDenied(PermissionDeniedAction(this))
          .start()
      } else {
        PhotoPreviewActivity.start(this, imgAdapter.data[position])
      }
    }
    // Clicks within one second of the previous one are ignored
    var arriveLastClickTime = 0L
    item_arrive_time.setOnClickListener {
      // For example, a click 800 ms after the last accepted one fails the greater-than-1000 check
      // and is dropped; only accepted clicks move the timestamp.
      if (System.currentTimeMillis() - arriveLastClickTime > 1000L) {
        arriveLastClickTime = System.currentTimeMillis()
        // Passing the current time as maxCalendar keeps future dates out; the picked value is
        // stored as given and then re-rendered.
        DatePickerHelper.showDatePicker(activity = this, title = "到店时间", maxCalendar = Calendar.getInstance()) {
          appealInfo.arriveTime = it
          refreshViews()
        }
      }
    }
    // Each item keeps its own timestamp, so throttling one item never blocks the others.
    var leaveLastClickTime = 0L
    item_leave_time.setOnClickListener {
      if (System.currentTimeMillis() - leaveLastClickTime > 1000L) {
        leaveLastClickTime = System.currentTimeMillis()
        DatePickerHelper.showDatePicker(activity = this, title = "离店时间", maxCalendar = Calendar.getInstance()) {
          appealInfo.leaveTime = it
          refreshViews()
        }
      }
    }
    var maintainLastClickTime = 0L
    item_has_maintain.setOnClickListener {
      if (System.currentTimeMillis() - maintainLastClickTime > 1000L) {
        maintainLastClickTime = System.currentTimeMillis()
        // Index 0 preselects the first option; choosing it maps to 1, and any other value maps to
        // 0.
        DatePickerHelper.showSinglePicker(
          this,
          "是否产生维保",
          listOf("产生维保", "未产生维保"),
          0
        ) { _, value ->
          appealInfo.maintenanceState = if (value == "产生维保") 1 else 0
          refreshViews()
        }
      }
    }
  }

  override fun initData() {
    // Only edit mode loads the saved appeal; a new appeal starts from a blank AppealInfo.
    if (isChange) {
      viewModel.getAppealInfo(appointId)
    }
  }

  private fun pickImages() {
    val currentSelectCount = imgList.count { !it.isAdd }
    // The cap is six images; with four already chosen, selectCount receives 2.
    val remainingCount = 6 - currentSelectCount
    AndPermission.with(this as Context)
      .runtime()
      .permission(
        arrayOf(
          Manifest.permission.READ_EXTERNAL_STORAGE,
          Manifest.permission.WRITE_EXTERNAL_STORAGE,
          Manifest.permission.CAMERA
        )
      )
      .onGranted {
        AlbumWrapper
          .image(this)
          .multipleChoice()
          .selectCount(remainingCount)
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
            val onlyImgs = files.filter {
              val imgFile = File(valueOrFallback(it.thumbPath, it.path))
              // File.length returns 0 for a missing file, so both empty and missing files are
              // dropped here.
              imgFile.length() > 0
            }
            val imgArr = onlyImgs.map {
              return@map CommonImg().apply {
                this.isLocal = true
                // url is the display path and realPath the upload path, with the two fields giving
                // opposite priority to thumbPath and path.
                this.url = valueOrFallback(it.thumbPath, it.path)!!
                this.realPath = valueOrFallback(it.path, it.thumbPath)!!
              }
            }
            this.imgList.addAll(imgArr)
            refreshAdapter()
          })
          .onCancel(NoopStringConsumer)
          .start()
      }
      .onDenied(PermissionDeniedAction(this))
      .start()
  }

  override fun initObserver() {
    super.initObserver()
    observe(viewModel.appealState) { state ->
      if (state is LoadState.Loading) {
        showProgress()
      }
      if (state is LoadState.Loaded) {
        dismissProgress()
        // Null data becomes a fresh AppealInfo without orderId, which submit restores later.
        appealInfo = state.data() as AppealInfo? ?: AppealInfo()
        // Loaded evidence URLs become remote images that carry the appeal's authType; null
        // evidence appends an empty list.
        imgList.addAll((appealInfo.evidence?.map {
          return@map CommonImg().apply {
            this.isLocal = false
            this.url = valueOrFallback(it, "")!!
            this.authType = appealInfo.authType
          }
        } as? ArrayList<CommonImg>) ?: arrayListOf<CommonImg>())
        refreshViews()
      }
      if (state is LoadState.LoadError) {
        dismissProgress()
      }
    }
    observe(viewModel.commitState) { state ->
      if (state is LoadState.Loading) {
        showProgress()
      }
      if (state is LoadState.Loaded) {
        dismissProgress()
        // Signals the booking detail and list screens to reload.
        LongLiveDataHolder.bookingDetailRefresh.postEvent()
        LongLiveDataHolder.bookingListRefresh.postEvent()

        if (appealInfoArg != null) {
          val result = state.data() as AppealResult?
          val bundle = Bundle()
          bundle.putParcelable("KEY_OF_APPEAL_RESULT", result as Parcelable?)
          val intent = Intent(this, AppealResultActivity::class.java)
          intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
          startActivity(intent)
          finish()
        } else {
          ToastHelper.show("申诉已提交审核")
          finish()
        }
      }
      if (state is LoadState.LoadError) {
        dismissProgress()
        val errorMsg = state.exception?.message
        // Only this exact upload-failure message gets a non-cancelable dialog whose button closes
        // the screen; any other message is shown as a toast.
        if (errorMsg != null && errorMsg == "图片上传失败，请退出页面重新上传") {
          KAlertDialog.show(this) {
            message = errorMsg
            positiveText = "返回"
            cancelable = false
            canceledOnTouchOutside = false
          }.onPositiveButtonClick { alert ->
            alert.dismiss()
            finish()
          }
        } else {
          ToastHelper.show(errorMsg)
        }
      }
    }
  }

  private fun submit() {
    val arriveTime = appealInfo.arriveTime
    // Arrival time is required, while leave time is optional but checked whenever it is set.
    if (arriveTime.isNullOrEmpty()) {
      ToastHelper.show("请选择到店时间")
      return
    }
    val leaveTime = appealInfo.leaveTime
    if (!leaveTime.isNullOrEmpty()) {
      // The times are compared as strings by character order, so a stored leave text that sorts
      // before the arrival text is rejected.
      if (leaveTime < arriveTime) {
        ToastHelper.show("时间错误，请重新选择")
        return
      }
      // Equal values reach this point because the strict check above lets them through.
      if (appealInfo.leaveTime == appealInfo.arriveTime) {
        ToastHelper.show("到店时间和离店时间不能重合")
        return
      }
    }
    // This is reassigned because the load observer may have replaced appealInfo with an object
    // that lacks orderId.
    appealInfo.apply { this.orderId = appointId }
    viewModel.commitAppeal(appealInfo, imgList)
  }

  /**
   * Redraws every field from appealInfo and is called after each edit and after loading.
   */
  private fun refreshViews() {
    item_arrive_time.setContentText(toDateTimeText(appealInfo.arriveTime))
    item_leave_time.setContentText(toDateTimeText(appealInfo.leaveTime))
    item_has_maintain.setContentText(if (appealInfo.maintenanceState == 1) "产生维保" else "未产生维保")
    refreshAdapter()
  }

  private fun refreshAdapter() {
    // Hands the adapter a filtered copy of imgList without placeholder entries.
    imgAdapter.setNewData(imgList.filter { !it.isAdd } as ArrayList<CommonImg>)
  }

  companion object
}
