package com.brasaza.gaia.rescue

import android.app.DatePickerDialog
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.rescue.model.RescueArriveConfirmInfo
import com.brasaza.gaia.rescue.viewmodel.RescueConfirmArriveVM
import kotlinx.android.synthetic.main.activity_rescue_confirm_arrive.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.CounterHolder
import unnamed.DateUtils
import unnamed.ToastHelper
import unnamed.postEvent
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 确认到店 / 补全资料: arrival date, repaired or not, amount or not-repaired remark. With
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
        item_amount.visibility = if (repair) android.view.View.VISIBLE else android.view.View.GONE
        item_not_repair_remark.visibility = if (repair) android.view.View.GONE else android.view.View.VISIBLE
    }

    private fun submit() {
        viewModel.confirmArrive(
            isAdditionInfo, collisionId, isRepair, item_arrive_time.content, null,
            item_amount.content.takeIf { isRepair }, null,
            null, item_not_repair_remark.content.takeIf { !isRepair }
        )
    }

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
                    CounterHolder.countEighth.postEvent()
                    CounterHolder.countSecond.postEvent()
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
