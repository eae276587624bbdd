/*
 * Lets the signed-in user edit one business-card field (name, job or contact phone), chosen by an
 * int edit type read from the launch bundle. initView sets the toolbar title, the save action and
 * the input limits for that type, and shows an error for any other value. initData refreshes the
 * user-info LiveData, and its observer fills the text field with the current value. save checks
 * the input and passes a params map holding the user id and the one field to the view model. The
 * state observer then shows progress, and on success writes the returned value into UserSession
 * and finishes, or on error shows a toast.
 */
package com.brasaza.gaia.account

import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import com.brasaza.gaia.R
import com.brasaza.gaia.account.viewmodel.EditPersonDataVM
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import kotlinx.android.synthetic.main.activity_edit_person_data2.*
import unnamed.StringUtils
import unnamed.ToastHelper
import unnamed.UserSession
import unnamed.refresh
import org.koin.androidx.viewmodel.ext.android.viewModel

class EditPersonData2Activity : BaseActivity() {

    override val layoutId = R.layout.activity_edit_person_data2
    /**
     * Read lazily so the bundle is accessed only after the activity exists; a missing key gives
     * -1, which lands in the error branch of initView.
     */
    private val editType by lazy { bundle.getInt(INTENT_KEY_OF_EDIT_TYPE, -1) }
    private val viewModel: EditPersonDataVM by viewModel()

    override fun initView() {
        super.initView()
        disableRefreshLayout()
        when(editType) {
            EDIT_TYPE_NAME -> {
                toolbarConfig.apply {
                    title = "修改姓名"
                    rightTitle = "保存"
                    rightClickAction = { save() }
                }.refresh()
                // The same EditText serves all three edit types.
                edit_phone.apply {
                    hint = "请编辑你的姓名"
                    inputType = InputType.TYPE_CLASS_TEXT
                    // LengthFilter truncates any input beyond 20 characters, including pasted
                    // text.
                    filters = arrayOf(InputFilter.LengthFilter(20))
                }
            }
            EDIT_TYPE_JOB -> {
                toolbarConfig.apply {
                    title = "修改职位"
                    rightTitle = "保存"
                    rightClickAction = { save() }
                }.refresh()
                edit_phone.apply {
                    hint = "请编辑你的职位"
                    inputType = InputType.TYPE_CLASS_TEXT
                    filters = arrayOf(InputFilter.LengthFilter(15))
                }
            }
            EDIT_TYPE_PHONE -> {
                toolbarConfig.apply {
                    title = "修改联系手机号"
                    rightTitle = "保存"
                    rightClickAction = { save() }
                }.refresh()
                edit_phone.apply {
                    hint = "请编辑你的联系手机号"
                    inputType = InputType.TYPE_CLASS_NUMBER
                    // Allows 11 digits at most, and TYPE_CLASS_NUMBER brings up a numeric
                    // keyboard.
                    filters = arrayOf(InputFilter.LengthFilter(11))
                }
            }
            else -> {
                // No save action is set in this branch, so an unknown type only shows the error
                // state.
                toolbarConfig.refresh()
                showError()
            }
        }

        edit_phone.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                img_clear.apply {
                    // The clear icon appears only while the field has text, so clearing the field
                    // hides it again.
                    visibility = if (!s.isNullOrEmpty()) View.VISIBLE else View.GONE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        // Ignore repeated clicks within one second
        var lastClickTime = 0L
        // lastClickTime is a local captured by the lambda, so it persists between clicks; the
        // first click always passes because it starts at 0.
        img_clear.setOnClickListener {
            if (System.currentTimeMillis() - lastClickTime > 1 * 1000) {
                lastClickTime = System.currentTimeMillis()
                edit_phone.setText("")
            }
        }
    }

    override fun initObserver() {
        super.initObserver()
        // Each emission replaces the field's text with the value for the current edit type.
        observe(UserSession.userInfoLiveData) {
            edit_phone.apply {
                when(editType) {
                    EDIT_TYPE_NAME -> {
                        setText(it?.businessCard?.cardName)
                    }
                    EDIT_TYPE_JOB -> {
                        setText(it?.businessCard?.cardPost)
                    }
                    EDIT_TYPE_PHONE -> {
                        // For the phone type, the card phone is passed with the account phone as
                        // the fallback.
                        setText(StringUtils.valueOrFallback(it?.businessCard?.cardPhone, fallback = it?.phone))
                    }
                }
            }
        }
        observe(viewModel.state) {
            if (it is LoadState.Loading) {
                showProgress()
            }
            if (it is LoadState.Loaded) {
                ToastHelper.show("保存成功")
                // The loaded data is cast to String? and becomes the new value of the edited
                // field.
                val data = it.data() as String?
                when(editType) {
                    EDIT_TYPE_NAME -> {
                        // The cached object is mutated and assigned back through the property; if
                        // userInfo or businessCard is null, nothing is stored.
                        UserSession.userInfo = UserSession.userInfo?.apply {
                            businessCard?.cardName = data
                        }
                    }
                    EDIT_TYPE_JOB -> {
                        UserSession.userInfo = UserSession.userInfo?.apply {
                            businessCard?.cardPost = data
                        }
                    }
                    EDIT_TYPE_PHONE -> {
                        UserSession.userInfo = UserSession.userInfo?.apply {
                            businessCard?.cardPhone = data
                        }
                    }
                }
                dismissProgress()
                // The activity closes only on success; on LoadError it stays open so the user can
                // retry.
                finish()
            }
            if (it is LoadState.LoadError) {
                ToastHelper.show(StringUtils.valueOrFallback(value = it.exception?.message, fallback = "保存失败"))
                dismissProgress()
            }
        }
    }

    override fun initData() {
        super.initData()
        // This prompts the observer registered in initObserver to fill the field.
        UserSession.userInfoLiveData.refresh()
    }

    private fun save() {
        val text = edit_phone.text.toString()
        // Only an empty string is rejected; whitespace-only input is still sent.
        if (text.isEmpty()) {
            when(editType) {
                EDIT_TYPE_NAME -> {
                    ToastHelper.show("请输入姓名")
                }
                EDIT_TYPE_JOB -> {
                    ToastHelper.show("请输入职位")
                }
                EDIT_TYPE_PHONE -> {
                    ToastHelper.show("请输入联系手机号")
                }
            }
            return
        }
        // This guard backs the !! below; a null or blank id stops the request before any params
        // are built.
        if (UserSession.userId.isNullOrBlank()) {
            ToastHelper.show("未获取到用户id")
            return
        }
        val params = hashMapOf<String, String>()
        params["id"] = UserSession.userId!!
        when(editType) {
            EDIT_TYPE_NAME -> {
                params["cardName"] = text
            }
            EDIT_TYPE_JOB -> {
                params["cardPost"] = text
            }
            EDIT_TYPE_PHONE -> {
                params["cardPhone"] = text
            }
        }
        // The text is passed alongside the params map as well as inside it.
        viewModel.editPersonData(params, text)
    }

    companion object {
        const val INTENT_KEY_OF_EDIT_TYPE = "INTENT_KEY_OF_EDIT_TYPE"
        /**
         * The values 1 to 3 match the when branches throughout; any other value falls into the
         * error branch.
         */
        const val EDIT_TYPE_PHONE = 3
        const val EDIT_TYPE_JOB = 2
        const val EDIT_TYPE_NAME = 1
    }


}
