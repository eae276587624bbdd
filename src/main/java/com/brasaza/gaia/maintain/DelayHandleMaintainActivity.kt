/*
 * Postpones a maintenance clue. The user picks a date, which defaults to tomorrow, and the date is
 * shown as yyyy-MM-dd. On submit it is converted to yyyy-MM-dd'T'HH:mm:ssZ and sent through
 * MaintainOperateVM.delayHandleMaintain with clueId from the bundle. initData first asks the view
 * model for the clue's next-maintenance data. delayState drives the outcome. Loading shows
 * progress. Loaded finishes this screen, posts maintainListRefresh and opens the appointment or
 * regular list according to isAppoint. LoadError toasts the message and keeps the form open.
 */
package com.brasaza.gaia.maintain

import android.content.Intent
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.widget.CommonItemView
import com.brasaza.gaia.core.widget.GaiaButton
import com.brasaza.gaia.maintain.viewmodel.MaintainOperateVM
import java.util.Calendar
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.DatePickerHelper
import unnamed.MaintainCacheHolder
import unnamed.ToastHelper
import unnamed.DateUtils.convertDateFormat
import unnamed.postEvent

class DelayHandleMaintainActivity : BaseActivity() {

    /**
     * Read from the bundle on first use and passed unchanged to both view-model calls; it may be
     * null if the key is absent.
     */
    private val clueId by lazy { bundle.getString("DELAY_MAINTAIN_KEY_OF_MAINTAIN_ID") }
    /**
     * Chooses which list opens after success; a missing key gives false and so
     * MaintainListActivity.
     */
    private val isAppoint : Boolean by lazy { bundle.getBoolean("MAINTAIN_DETAIL_KEY_OF_IS_APPOINT", false) }

    override val layoutId: Int
        get() = R.layout.activity_delay_handle_maintain

    val viewModel: MaintainOperateVM by viewModel()

    override fun initView() {
        super.initView()

        toolbarConfig.title = "延迟处理"
        toolbarConfig.refresh()

        disableRefreshLayout()

        // Holds the time of the last accepted tap, captured by the click closure. A tap within
        // 1000 ms of it is ignored: taps at 5000 and 5600 ms open one picker.
        var firstClick = 0L
        val itemNextTime =
            findViewById<CommonItemView>(R.id.item_next_maintain_time).apply {
                setOnClickListener {
                    if ((System.currentTimeMillis() - firstClick) > 1000L) {
                        firstClick = System.currentTimeMillis()
                        val calendar = Calendar.getInstance()
                        // The picker starts on tomorrow. Calendar months are 0-based, so the +1
                        // turns January's 0 into 1.
                        calendar.add(
                            Calendar.DATE,
                            1
                        )
                        DatePickerHelper.showDatePicker(
                            this@DelayHandleMaintainActivity,
                            "延迟处理日期",
                            -1,
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH) + 1,
                            calendar.get(Calendar.DAY_OF_MONTH)
                        ) {
                            // The picked value is shown as yyyy-MM-dd; this visible text is what
                            // submit reads back.
                            findViewById<CommonItemView>(R.id.item_next_maintain_time)
                                .setContentText(it?.convertDateFormat(to = "yyyy-MM-dd"))
                        }
                    }

                }
            }

        // Separate 1000 ms guard for submit, so quick double taps send one delay request.
        var lastClickTime = 0L
        findViewById<GaiaButton>(R.id.btn_submit)
            .setOnClickListener {
                if ((System.currentTimeMillis() - lastClickTime) > 1000L) {
                    lastClickTime = System.currentTimeMillis()
                    // If no date was picked, or the text can't be converted, the result is blank,
                    // a toast asks for a date and nothing is sent.
                    val nextTime =
                        itemNextTime.content.convertDateFormat("yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ssZ")
                    if(nextTime.isNullOrBlank()){
                        ToastHelper.show("请选择延迟处理日期")
                        return@setOnClickListener
                    }
                    viewModel.delayHandleMaintain(clueId, nextTime)
                }
            }
    }

    override fun initObserver() {
        super.initObserver()
        observe(viewModel.delayState) {
            if (it is LoadState.Loading) showProgress()
            if (it is LoadState.Loaded) {
                dismissProgress()
                finish()
                // Posting this makes an open AppointmentMaintainActivity reload through its
                // observer before the list screen is started again.
                MaintainCacheHolder.maintainListRefresh.postEvent()
                if(isAppoint) {
                    startActivity(Intent(this, AppointmentMaintainActivity::class.java))
                }else{
                    startActivity(Intent(this, MaintainListActivity::class.java))
                }
            }
            // The screen stays open so the user can retry; the toast text may be null if the
            // exception has no message.
            if (it is LoadState.LoadError) {
                dismissProgress()
                ToastHelper.show(it.exception?.message)
            }
        }
    }

    override fun initData() {
        super.initData()
        // Runs once on start with the same clueId, before any submit can happen.
        viewModel.getNextMaintainData(clueId)
    }

    companion object
}
