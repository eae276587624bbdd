package com.brasaza.gaia.rescue

import android.Manifest
import android.app.DatePickerDialog
import android.content.Context
import android.graphics.Color
import androidx.recyclerview.widget.RecyclerView
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.adapter.PickImgAdapter
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.core.utils.FlexLabelAdapter
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.rescue.manager.RescueNotRepairReasonLayoutManager
import com.brasaza.gaia.rescue.model.RescueArriveConfirmInfo
import com.brasaza.gaia.rescue.viewmodel.RescueConfirmArriveVM
import kotlinx.android.synthetic.main.activity_rescue_confirm_arrive.*
import com.chad.library.adapter.base.BaseQuickAdapter
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.api.widget.Widget
import com.yanzhenjie.permission.AndPermission
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.CounterHolder
import unnamed.DateUtils
import unnamed.NoopStringConsumer
import unnamed.NotRepairLabels
import unnamed.PermissionDeniedAction
import com.brasaza.gaia.appointment.activity.PhotoPreviewActivity
import unnamed.StringUtils
import unnamed.ToastHelper
import unnamed.postEvent
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 确认到店 / 补全资料: arrival date and photos, repaired or not, amount with its photos or the
 * not-repaired type and remark. With
 * KEY_OF_IS_ADDITION_INFO the saved arrival is loaded and the form sends the materials instead.
 * A clue whose vehicle has a terminal is first checked against the GPS arrival.
 */
class RescueConfirmArriveActivity : BaseActivity() {

    override val layoutId: Int = R.layout.activity_rescue_confirm_arrive

    private val viewModel: RescueConfirmArriveVM by viewModel()
    private val collisionId by lazy { bundle.getString("BUNDLE_KEY_OF_COLLISION_ID").orEmpty() }
    private val isAdditionInfo by lazy { bundle.getBoolean("KEY_OF_IS_ADDITION_INFO", false) }
    private val hasTerminal by lazy { bundle.getBoolean("KEY_OF_HAS_TERMINAL", false) }
    private var isRepair = true
    private val arriveImgAdapter by lazy { PickImgAdapter() }
    private val amountImgAdapter by lazy { PickImgAdapter() }
    private val notRepairAdapter by lazy { FlexLabelAdapter() }

    override fun initView() {
        super.initView()
        disableRefreshLayout()
        toolbarConfig.title = if (isAdditionInfo) "补全资料" else "确认到店"
        toolbarConfig.refresh()

        item_arrive_time.setContentText(SimpleDateFormat("yyyy.MM.dd", Locale.CHINA).format(Date()))
        item_arrive_time.setOnClickListener {
            val c = Calendar.getInstance()
            DatePickerDialog(this, { _, y, m, d ->
                item_arrive_time.setContentText(String.format(Locale.CHINA, "%04d.%02d.%02d", y, m + 1, d))
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
        }
        bindPictures(rv_arrive_pictures, arriveImgAdapter)
        bindPictures(rv_amount_pictures, amountImgAdapter)
        recycler_view_reason.layoutManager = RescueNotRepairReasonLayoutManager(this)
        recycler_view_reason.adapter = notRepairAdapter
        notRepairAdapter.setNewData(NotRepairLabels.labels)
        notRepairAdapter.setOnItemClickListener { _, _, position -> selectNotRepairType(notRepairAdapter.data[position].id) }
        tv_repair_yes.setOnClickListener { selectRepair(true) }
        tv_repair_no.setOnClickListener { selectRepair(false) }
        selectRepair(true)

        btn_commit.setOnClickListener {
            val arriveTime = item_arrive_time.content
            when {
                arriveTime.isBlank() -> ToastHelper.show("请选择到店时间")
                isRepair && item_amount.content.isBlank() -> ToastHelper.show("请输入维修金额")
                hasTerminal && !isAdditionInfo -> viewModel.checkGPSTime(collisionId,
                    DateUtils.convertDateFormat(arriveTime, "yyyy.MM.dd", "yyyy-MM-dd'T'HH:mm:ssZ").orEmpty())
                else -> submit()
            }
        }
    }

    private fun selectRepair(repair: Boolean) {
        isRepair = repair
        tv_repair_yes.isSelected = repair
        tv_repair_no.isSelected = !repair
        val repairViews = listOf(tv_arrive_pictures, rv_arrive_pictures, item_amount, tv_amount_pictures, rv_amount_pictures)
        repairViews.forEach { it.visibility = if (repair) android.view.View.VISIBLE else android.view.View.GONE }
        listOf(recycler_view_reason, item_not_repair_remark).forEach {
            it.visibility = if (repair) android.view.View.GONE else android.view.View.VISIBLE
        }
    }

    /** Checks the not-repaired type [id] alone. */
    private fun selectNotRepairType(id: String?) {
        notRepairAdapter.data.forEach { it.checked = it.id == id }
        notRepairAdapter.notifyDataSetChanged()
    }

    /** The add tile opens the album, a photo opens its preview and its delete mark drops it. */
    private fun bindPictures(recyclerView: RecyclerView, adapter: PickImgAdapter) {
        recyclerView.adapter = adapter
        adapter.setNewData(null)
        adapter.setOnItemChildClickListener(BaseQuickAdapter.OnItemChildClickListener { _, view, position ->
            if (view.id == R.id.iv_delete) adapter.remove(position)
        })
        adapter.setOnItemClickListener(BaseQuickAdapter.OnItemClickListener { _, _, position ->
            if (adapter.data[position].isAdd) pickImages(adapter)
            else PhotoPreviewActivity.start(this, adapter.data[position])
        })
    }

    private fun pictures(adapter: PickImgAdapter) = ArrayList(adapter.data.filter { !it.isAdd })

    /** Picks up to six photos in all for [adapter], as the booking's arrival confirmation does. */
    private fun pickImages(adapter: PickImgAdapter) {
        AndPermission.with(this as Context)
            .runtime()
            .permission(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA))
            .onGranted {
                val widget = Widget.newLightBuilder(this)
                    .title("图片选择")
                    .statusBarColor(Color.WHITE)
                    .navigationBarColor(Color.WHITE)
                    .toolBarColor(Color.WHITE)
                    .mediaItemCheckSelector(Color.BLACK, Color.parseColor("#1C7FFD"))
                    .bucketItemCheckSelector(Color.BLACK, Color.parseColor("#1C7FFD"))
                    .build()
                Album.image(this)
                    .multipleChoice()
                    .selectCount(6 - pictures(adapter).size)
                    .camera(true)
                    .columnCount(4)
                    .widget(widget)
                    .onResult { res ->
                        val picked = res.map { file ->
                            CommonImg(isLocal = true,
                                url = StringUtils.valueOrFallback(file.thumbPath, file.path)!!,
                                realPath = StringUtils.valueOrFallback(file.path, file.thumbPath)!!)
                        }
                        adapter.setNewData(pictures(adapter).apply { addAll(picked) })
                    }.onCancel(NoopStringConsumer).start()
            }
            .onDenied(PermissionDeniedAction(this))
            .start()
    }

    private fun submit() {
        viewModel.confirmArrive(
            isAdditionInfo, collisionId, isRepair, item_arrive_time.content, pictures(arriveImgAdapter).takeIf { isRepair },
            item_amount.content.takeIf { isRepair }, pictures(amountImgAdapter).takeIf { isRepair },
            notRepairAdapter.data.firstOrNull { it.checked }?.id.takeIf { !isRepair },
            item_not_repair_remark.content.takeIf { !isRepair }
        )
    }

    /** Saved photos, shown signed as the server's links are. */
    private fun savedPictures(urls: List<String>?, authType: String?) =
        urls.orEmpty().mapTo(ArrayList()) { CommonImg(url = it, authType = authType) }

    override fun initData() {
        super.initData()
        if (isAdditionInfo) viewModel.getArriveAuditInfo(collisionId)
    }

    override fun initObserver() {
        super.initObserver()
        observe(viewModel.auditState) {
            if (it is LoadState.Loaded) {
                val info = it.data<RescueArriveConfirmInfo>() ?: return@observe
                info.arriveTime?.let { t -> item_arrive_time.setContentText(DateUtils.convertDateFormat(t, "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy.MM.dd")) }
                info.repair?.let { r -> selectRepair(r) }
                item_amount.setContentText(info.amount)
                item_not_repair_remark.setContentText(info.notRepairRemark)
                arriveImgAdapter.setNewData(savedPictures(info.arrivePicture, info.authType))
                amountImgAdapter.setNewData(savedPictures(info.amountPicture, info.authType))
                selectNotRepairType(info.notRepairType)
            }
        }
        observe(viewModel.gpsTimeState) {
            when (it) {
                is LoadState.Loading -> showProgress()
                is LoadState.Loaded -> {
                    dismissProgress()
                    if (it.data<Boolean>() == true) submit() else ToastHelper.show("GPS未检测到车辆在该日期到店")
                }
                is LoadState.LoadError -> {
                    dismissProgress()
                    ToastHelper.show(it.exception?.message)
                }
            }
        }
        observe(viewModel.confirmState) {
            when (it) {
                is LoadState.Loading -> showProgress()
                is LoadState.Loaded -> {
                    dismissProgress()
                    ToastHelper.show("提交成功")
                    CounterHolder.arrivalSaved.postEvent()
                    CounterHolder.clueFollowedUp.postEvent()
                    finish()
                }
                is LoadState.LoadError -> {
                    dismissProgress()
                    ToastHelper.show(it.exception?.message ?: "提交失败")
                }
            }
        }
    }
}
