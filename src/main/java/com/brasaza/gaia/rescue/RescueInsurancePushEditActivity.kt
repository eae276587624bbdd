/*
 * Edits whether a rescue clue was pushed to an insurance company, plus the push time and company,
 * and submits them through RescueInsurancePushVM. initData fills the form from the parcelable
 * detail. The yes/no texts store the choice in tv_push_yes's isSelected flag, which submitPush
 * later reads. The company comes back from a separate selection activity through onActivityResult.
 * The observer drives the progress dialog, posts the CounterHolder events and closes the page
 * after a successful save.
 */
package com.brasaza.gaia.rescue

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.widget.CommonItemView
import com.brasaza.gaia.core.widget.GaiaButton
import com.brasaza.gaia.rescue.model.RescueClueDetail
import com.brasaza.gaia.rescue.viewmodel.RescueInsurancePushVM
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import java.util.Calendar
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.CounterHolder
import unnamed.DatePickerHelper
import unnamed.DateUtils
import unnamed.ToastHelper
import unnamed.postEvent

//保险公司推送情况修改页面
class RescueInsurancePushEditActivity : BaseActivity() {

    override val layoutId: Int get() = R.layout.activity_rescue_insurance_push_edit

    companion object {

    }

    /**
     * Read lazily from the bundle; when it is null, initData leaves every field empty and only the
     * layout defaults show.
     */
    private val detail: RescueClueDetail? by lazy { bundle.getParcelable<RescueClueDetail>("KEY_ON_RESCUE_DETAIL_INFO") }

    /**
     * When null, submitPush sends an empty string as the rescue id.
     */
    private val rescueId: String? by lazy { bundle.getString("KEY_OF_RESCUE_ID") }

    private val viewModel: RescueInsurancePushVM by viewModel()

    override fun initView() {
        super.initView()
        toolbarConfig.apply {
            title = "保险公司推送情况"
            refresh()
        }

        findViewById<TextView>(R.id.tv_push_yes).setOnClickListener {
            updatePushVisibility(true)
            SensorsDataAutoTrackHelper.trackViewOnClick(it);
        }
        findViewById<TextView>(R.id.tv_push_no).setOnClickListener {
            updatePushVisibility(false);
            SensorsDataAutoTrackHelper.trackViewOnClick(it);
        }

        // The picker callback gets a string in the yyyy-MM-dd'T'HH:mm:ssZ pattern; if parsing
        // fails, nothing is shown.
        findViewById<CommonItemView>(R.id.item_insurance_push_time).setOnClickListener {
            showDatePicker("推送时间", {
                it?.let { time ->
                    DateUtils.parseDate(time, "yyyy-MM-dd'T'HH:mm:ssZ")?.let { date ->
                        if (date.time > Calendar.getInstance().time.time) {
                            ToastHelper.show("请勿选择未来时间")
                        }else {
                            // submitPush converts this text back using yyyy.MM.dd HH:mm:ss, so the
                            // displayed form must match that pattern to be submitted.
                            findViewById<CommonItemView>(R.id.item_insurance_push_time).setContentText(DateUtils.toDateTimeText(time))
                        }
                    }
                }
            })
            SensorsDataAutoTrackHelper.trackViewOnClick(it);
        }
        findViewById<CommonItemView>(R.id.item_insurance_company).setOnClickListener {
            // The current company text goes in a nested bundle under KEY_OF_PARA_BUNDLE.
            val bundle = Bundle().apply {putString("KEY_OF_SELECTED_COMPANY", findViewById<CommonItemView>(R.id.item_insurance_company).content)}
            val intent = Intent(this, RescueSelectInsuranceCompanyActivity::class.java)
            intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
            // onActivityResult does not check this request code, only the result code.
            startActivityForResult(intent, 1)
            SensorsDataAutoTrackHelper.trackViewOnClick(it);
        }

        //提交
        findViewById<GaiaButton>(R.id.btn_commit).setOnClickListener {
            submitPush()
            SensorsDataAutoTrackHelper.trackViewOnClick(it);
        }

    }

    override fun initData() {
        super.initData()
        detail?.insurancePushInfo?.let {
            // A null flag counts as pushed, so the form starts on yes unless the record holds an
            // explicit false.
            when (it.insuranceIsPush == true||it.insuranceIsPush == null) {
                true -> updatePushVisibility(true)
                else -> updatePushVisibility(false)
            }

            // A null push time passes null and clears the item's text.
            findViewById<CommonItemView>(R.id.item_insurance_push_time).setContentText(it.insurancePushTime?.let { time -> DateUtils.isoToDisplayDateTime(time) })
            findViewById<CommonItemView>(R.id.item_insurance_company).setContentText(it.insuranceCompany)

        }
    }

    override fun initObserver() {
        super.initObserver()

        observe(viewModel.updateState) {
            if (it is LoadState.Loading) showProgress()
            if (it is LoadState.Loaded) {
                dismissProgress()
                ToastHelper.show("保存成功")
                // The saved event fires at once; the closed event and finish wait 1500 ms so the
                // success toast stays visible before the page goes.
                CounterHolder.insurancePushSaved.postEvent()
                Handler().postDelayed({
                    CounterHolder.insurancePushClosed.postEvent()
                    finish()
                }, 1500)
            }
            // The toast shows the exception message, which may be null.
            if (it is LoadState.LoadError) {
                dismissProgress()
                ToastHelper.show(it.exception?.message)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // run receives null when data or the extra is missing, and then the company text is
            // cleared.
            data?.getStringExtra("KEY_OF_CALL_BACK_COMPANY").run {
                findViewById<CommonItemView>(R.id.item_insurance_company).setContentText(this)
            }
        }
    }

    //更新保险公司推送情况
    private fun updatePushVisibility(isPush: Boolean) {
        val pushTimeItem = findViewById<CommonItemView>(R.id.item_insurance_push_time)
        val companyItem = findViewById<CommonItemView>(R.id.item_insurance_company)

        // Both options are updated on every call, so exactly one is selected. Hiding the items
        // does not clear their text.
        if (isPush) {
            setOptionSelected(findViewById(R.id.tv_push_no), false)
            setOptionSelected(findViewById(R.id.tv_push_yes), true)
            pushTimeItem.visibility = View.VISIBLE
            companyItem.visibility = View.VISIBLE
        } else {
            setOptionSelected(findViewById(R.id.tv_push_no), true)
            setOptionSelected(findViewById(R.id.tv_push_yes), false)
            pushTimeItem.visibility = View.GONE
            companyItem.visibility = View.GONE
        }
    }

    private fun submitPush() {
        val isPush = findViewById<TextView>(R.id.tv_push_yes).isSelected
        if (isPush) {
            // Empty text becomes null rather than being converted; otherwise it is reformatted to
            // the ISO pattern the picker produces.
            val pushTime = findViewById<CommonItemView>(R.id.item_insurance_push_time)?.content.takeIf { !it.isNullOrEmpty() }?.let {
                DateUtils.convertDateFormat(it, "yyyy.MM.dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ssZ")
            }
            val company = findViewById<CommonItemView>(R.id.item_insurance_company)?.content.takeIf { !it.isNullOrEmpty() }
            viewModel.updateInsuranceCompanyInfo(rescueId ?: "",isPush, pushTime, company)
        }else {
            viewModel.updateInsuranceCompanyInfo(rescueId ?: "",isPush, null, null)
        }

    }

    private fun showDatePicker(title: String, callback: (String?) -> Unit) {
        val calendar = Calendar.getInstance()
        val years = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH) + 1
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val hours = calendar.get(Calendar.HOUR_OF_DAY)
        val minutes = calendar.get(Calendar.MINUTE)
        // The bounds are taken from the current date, with the earliest year set fifty years back.
        // The picked value is passed straight to the caller's callback.
        DatePickerHelper.showDatePicker(this, title, 3, years - 50, month, day, years, month, day, calendar) { callback(it) }
    }
    /**
     * The color and isSelected always change together; isSelected is the state submitPush relies
     * on.
     */
    private fun setOptionSelected(textView: TextView, selected: Boolean) {
        if (selected) {
            textView.setTextColor(ContextCompat.getColor(this@RescueInsurancePushEditActivity, R.color.primary_c1))
            textView.isSelected = true
        } else {
            textView.setTextColor(ContextCompat.getColor(this@RescueInsurancePushEditActivity, R.color.font_g4))
            textView.isSelected = false
        }
    }

}
