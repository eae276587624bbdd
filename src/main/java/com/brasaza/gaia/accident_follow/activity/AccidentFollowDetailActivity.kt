/*
 * Shows one accident follow-up record as header rows (VIN, plate, arrival place, arrival time
 * span, status, stay time) above a single-choice list of clues, and lets the user report that the
 * vehicle arrived without repair or arrived for repair. initData asks the view model for the
 * detail by the scratch id from the bundle, and the detailState observer fills the header and
 * preselects the first clue. The "nothing" button passes an update model to
 * AccidentFollowNotRepairActivity, while the "repair" button asks for confirmation and submits
 * through the view model. arriveState then posts a list refresh event and closes the screen.
 * selectedClueId is the state shared by the list click handler, both buttons and each detail load.
 */
package com.brasaza.gaia.accident_follow.activity

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brasaza.gaia.R
import com.brasaza.gaia.accident_follow.adapter.AccidentRescueListAdapter
import com.brasaza.gaia.accident_follow.model.AccidentFollowDetailModel
import com.brasaza.gaia.accident_follow.model.AccidentFollowUpdateCheckModel
import com.brasaza.gaia.accident_follow.model.AccidentRescueInfoModel
import com.brasaza.gaia.accident_follow.viewmodel.AccidentFollowVM
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.extension.KAlertDialog
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.widget.GaiaButton
import com.brasaza.gaia.core.widget.SimpleTxtLineView
import com.brasaza.gaia.core.widget.VinTxtLineView
import com.brasaza.gaia.search_info.activity.SearchVehicleDetailActivity
import unnamed.AnalyticsTracker
import unnamed.DateUtils
import unnamed.ServiceLocationType
import unnamed.TimestampHolder
import unnamed.VisitStatus
import com.chad.library.adapter.base.BaseQuickAdapter
import unnamed.postEvent
import unnamed.getViewModel
import unnamed.ToastHelper

class AccidentFollowDetailActivity : BaseActivity() {

    /**
     * Set by updateDetailModel. Both buttons return early while it is null, so nothing can be
     * submitted before a detail has loaded.
     */
    private var detailModel: AccidentFollowDetailModel? = null

    override val layoutId: Int
        get() = R.layout.activity_accident_follow_detail

    private val clipboardManager by lazy {
        getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    /**
     * Read once from the launch bundle. A null id makes both buttons do nothing, and the value is
     * later parsed with toInt, so it must be a numeric string.
     */
    private val scratchId: String? by lazy {
        bundle.getString("INTENT_KEY_OF_SCRATCH_ID")
    }

    private val adapter: AccidentRescueListAdapter by lazy {
        AccidentRescueListAdapter()
    }

    private val viewModel: AccidentFollowVM by lazy {
        getViewModel(AccidentFollowVM::class, null, null)
    }

    /**
     * Id of the checked clue. Each load resets it to the first clue, or to null when there are no
     * clues, and taps on list items change it.
     */
    private var selectedClueId: Int? = null

    override fun initView() {
        super.initView()

        toolbarConfig.apply {
            title = "到店确认"
            refresh()
        }

        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener {
            initData()
        }

        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        // Keeps exactly one item checked: the previous item is unchecked, the tapped item is
        // checked, and the whole list is redrawn. Tapping the item that is already selected
        // changes nothing.
        adapter.setOnItemClickListener(BaseQuickAdapter.OnItemClickListener { _, _, position ->
            val selectedItem = adapter.data[position]
            if (selectedItem.id == selectedClueId) {
                return@OnItemClickListener
            }
            // Relies on the current selection being in adapter.data. This holds because
            // selectedClueId only comes from the loaded clue list or from a tapped item.
            adapter.data.first { it.id == selectedClueId }?.viewIsChecked = false
            adapter.data.first { it.id == selectedItem.id }?.viewIsChecked = true
            adapter.notifyDataSetChanged()
            selectedClueId = selectedItem.id
        })


        // The tracking event fires before the guards, so it is recorded even when the tap then
        // does nothing. The last constructor flag is false here and true for the repair button.
        findViewById<GaiaButton>(R.id.btn_arrive_nothing).setOnClickListener {
            // 埋点
            AnalyticsTracker.track("accident_reminder", "accident_car_to_remind_the_store", "confirm_to_the_shop")
            detailModel ?: return@setOnClickListener
            val clueId = selectedClueId ?: return@setOnClickListener
            val scratchId = scratchId ?: return@setOnClickListener

            // The status falls back to an empty string when the selected item has no status.
            val selectedItem = adapter.data.first { it.id == selectedClueId }
            val updateModel = AccidentFollowUpdateCheckModel(
                clueId, scratchId.toInt(), selectedItem?.status ?: "", false
            )
            // The update model is wrapped in a bundle stored under KEY_OF_PARA_BUNDLE. This screen
            // stays open, and only the started activity receives the model.
            Bundle().apply {
                putParcelable("KEY_OF_CHECKED_UPLOAD_MODEL", updateModel)
            }.also {
                Intent(this, AccidentFollowNotRepairActivity::class.java).apply {
                    putExtra("KEY_OF_PARA_BUNDLE", it)
                }.also { intent ->
                    startActivity(intent)
                }
            }
        }

        // Uses the same guards as the other button, but submits from here after a confirmation
        // dialog instead of opening another screen.
        findViewById<GaiaButton>(R.id.btn_arrive_repair).setOnClickListener {
            AnalyticsTracker.track("accident_reminder", "accident_car_to_remind_the_store", "confirm_to_the_shop")
            detailModel ?: return@setOnClickListener
            selectedClueId ?: return@setOnClickListener
            val scratchId = scratchId ?: return@setOnClickListener

            fun configureDialog(builder: KAlertDialog.Builder) {
                builder.title = "已到店维修"
                builder.message = "你确认该车辆已到店维修吗？"
                builder.negativeText = "取消"
                builder.positiveText = "确定"
            }

            KAlertDialog.show(this, configure = ::configureDialog).onPositiveButtonClick {
                // The selection is read again when the user confirms, so the submitted status
                // matches whichever clue is checked at that moment.
                val selectedItem = adapter.data.first { it.id == selectedClueId }
                val updateModel = AccidentFollowUpdateCheckModel(
                    selectedClueId!!,
                    scratchId.toInt(),
                    selectedItem?.status ?: "",
                    true
                )
                // The dialog closes right away, and progress and the outcome are reported through
                // arriveState.
                submitCheck(updateModel)
                it.dismiss()
            }
        }
    }


    /**
     * Swipe refresh also calls this, so each pull fetches the detail again and resets the
     * selection to the first clue.
     */
    override fun initData() {
        super.initData()

        viewModel.getAccidentFollowDetail(scratchId)
    }

    @SuppressLint("SetTextI18n")
    override fun initObserver() {
        super.initObserver()

        // Loading shows the refresh spinner, and Loaded hides it and applies the data. On an error
        // the message is shown. Codes 140401 and 140402 also open AccidentFollowListActivity and
        // close this screen, while other codes leave the user here.
        observe(viewModel.detailState) {
            if (it is LoadState.Loading) {
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = true
            }
            if (it is LoadState.Loaded) {
                showNormal()
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
                updateDetailModel(it.data())
            }
            if (it is LoadState.LoadError) {
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
                ToastHelper.show(it.exception?.message)
                when (it.code) {
                    140401, 140402 -> {
                        startActivity(Intent(this, AccidentFollowListActivity::class.java))
                        finish()
                    }
                }
            }
        }

        // On success, the followListRefresh event is posted before finish so that listeners can
        // reload. Error codes 140401 and 140402 take the same route after the message is shown,
        // and other errors keep the screen open.
        observe(viewModel.arriveState) {
            if (it is LoadState.Loading) {
                showProgress()
            }
            if (it is LoadState.Loaded) {
                dismissProgress()
                TimestampHolder.followListRefresh.postEvent()
                finish()
            }
            if (it is LoadState.LoadError) {
                dismissProgress()
                ToastHelper.show(it.exception?.message)
                when (it.code) {
                    140401, 140402 -> {
                        TimestampHolder.followListRefresh.postEvent()
                        finish()
                    }
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateDetailModel(model: AccidentFollowDetailModel?) {
        detailModel = model
        updateHeaderViews(model)

        val targetClues = model?.clues
        if (!targetClues.isNullOrEmpty()) {
            selectedClueId = targetClues[0].id
            targetClues[0].viewIsChecked = true
        } else {
            selectedClueId = null
        }
        updateClues(targetClues)
    }

    private fun updateHeaderViews(model: AccidentFollowDetailModel?) {
        findViewById<VinTxtLineView>(R.id.item_vin).apply {
            setContent(model?.vin)
            // Copies only when the VIN is non-empty, and confirms with a toast.
            setCopyClickListener {
                if (!model?.vin.isNullOrEmpty()) {
                    val clip = ClipData.newPlainText("Label", model?.vin)
                    clipboardManager.setPrimaryClip(clip)
                    ToastHelper.show("复制成功")
                }
            }
            // Opens SearchVehicleDetailActivity with the VIN under KEY_OF_VIN inside a nested
            // bundle. The VIN may be null here.
            setRightIconClickListener {
                Bundle().apply {
                    putString("KEY_OF_VIN", model?.vin)
                }.also {
                    Intent(this@AccidentFollowDetailActivity, SearchVehicleDetailActivity::class.java).apply {
                        putExtra("KEY_OF_PARA_BUNDLE", it)
                    }.apply {
                        startActivity(this)
                    }
                }
            }
        }

        findViewById<SimpleTxtLineView>(R.id.item_plate_num).setContentOrDefault(model?.plateNumber)
        findViewById<SimpleTxtLineView>(R.id.item_arrive_address).setContentOrDefault(ServiceLocationType.fromKey(model?.arrivedLocation)?.getLabel())

        // Builds the arrival time text. It is empty when there is no arrival time, "A-至今" when
        // only the arrival time A exists, and "A-B" when a leave time B also exists. Both times
        // are formatted by DateUtils.toDateTimeText.
        val arrivedTime = model?.arrivedTime
        findViewById<SimpleTxtLineView>(R.id.item_arrive_time).setContentOrDefault(
            if (arrivedTime.isNullOrEmpty()) {
                ""
            } else {
                val arrivedText = DateUtils.toDateTimeText(arrivedTime)
                val leaveTime = model?.leavedTime
                if (leaveTime.isNullOrEmpty()) {
                    "$arrivedText-至今"
                } else {
                    val leftText = DateUtils.toDateTimeText(leaveTime)
                    "$arrivedText-$leftText"
                }
            }
        )
        findViewById<SimpleTxtLineView>(R.id.item_arrive_time).setValueLines(false)
        findViewById<SimpleTxtLineView>(R.id.item_status).setContentOrDefault(VisitStatus.fromKey(model?.stayStatus)?.getLabel())
        findViewById<SimpleTxtLineView>(R.id.item_stay_time).setContentOrDefault(model?.stayTime)
    }

    /**
     * Replaces the adapter's list with the loaded clues, which carry the checked flag set by
     * updateDetailModel, and then redraws it.
     */
    private fun updateClues(targetClues: List<AccidentRescueInfoModel>?) {
        adapter.setNewData(targetClues)
        adapter.notifyDataSetChanged()
    }

    private fun submitCheck(model: AccidentFollowUpdateCheckModel) {
        viewModel.updateAccidentFollowArrived(model)
    }

    companion object
}
