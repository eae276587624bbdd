/*
 * Lets the user change their login phone number through a captcha-gated SMS code flow. On start,
 * initData asks the view model for an image captcha, and the captchaState observer stores its key,
 * or an empty string after a failure, in captchaKey. The send-code click passes that key with the
 * typed picture code and phone. noteState drives the progress dialog and the button countdown.
 * loadState handles the final save by writing the new phone into UserSession and showing a
 * blocking dialog that closes the screen. On either error path, code 1002 clears the picture code
 * and clicks the captcha image.
 */
package com.brasaza.gaia.account

import com.brasaza.gaia.R
import com.brasaza.gaia.account.model.ImgCaptcha
import com.brasaza.gaia.account.viewmodel.ChangePhoneVM
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.extension.KAlertDialog
import com.brasaza.gaia.core.net.LoadState
import kotlinx.android.synthetic.main.activity_change_phone.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.StringUtils
import unnamed.ToastHelper
import unnamed.UserSession

class ChangePhoneActivity:BaseActivity() {

    override val layoutId = R.layout.activity_change_phone

    private val viewModel  by viewModel<ChangePhoneVM>()

    /**
     * Key of the captcha image now on screen; it is empty after a failed captcha load and is sent
     * with every SMS code request.
     */
    private var captchaKey:String = ""

    override fun initView() {
        super.initView()
        disableRefreshLayout()
        toolbarConfig.apply {
            title = "修改登录手机号"
            rightTitle = "保存"
            // Save passes the SMS code and new phone straight to the view model with no checks
            // here; an empty field arrives as its text and a missing one as null.
            rightClickAction = {
                with(viewModel){
                    changePhone(edit_code.text?.toString(),edit_phone.text?.toString())
                }
            }
        }.refresh()

        // The typed picture code belongs to the old image, so it is cleared before a new captcha
        // is requested.
        view_img_code.setOnRetryListener {
            edit_pic_code.setText(null)
            viewModel.getCaptcha()
        }
        // The countdown is not started here; the noteState observer starts it only once the
        // request has loaded.
        tv_get_code.setClickGuard({
            viewModel.getNoteCode(edit_pic_code.text?.toString(),getCaptchaKey(),edit_phone.text?.toString())
            true
        })
    }

    override fun initObserver() {
        super.initObserver()
        with(viewModel){
            captchaState.observe {
                view_img_code.setLoadState(it)
                if(it is LoadState.Loaded){
                    val imgCaptcha = it.data<ImgCaptcha>()!! as ImgCaptcha
                    setCaptchaKey(imgCaptcha.captcha_key)
                }
                if(it is LoadState.LoadError){
                    // After a failed load the stored key stays empty until a retry succeeds, so a
                    // code request in between carries an empty key.
                    setCaptchaKey("")
                }
            }
            noteState.observe {
                if(it is LoadState.Loading){
                    showProgress()
                }
                if(it is LoadState.LoadError){
                    dismissProgress()
                    ToastHelper.show(StringUtils.valueOrFallback(it.exception?.message,"网络异常"))
                    // Stopping the countdown on failure lets the user request a code again right
                    // away.
                    tv_get_code.setCounting(false)
                    // Code 1002 makes the user enter a new picture code: the field is emptied and
                    // the image view gets a programmatic click.
                    if(it.code == 1002){
                        edit_pic_code.setText("")
                        view_img_code.performClick()
                    }
                }
                if(it is LoadState.Loaded){
                    dismissProgress()
                    tv_get_code.setCounting(true)
                }
            }
            loadState.observe {
                if(it is LoadState.Loading){
                    showProgress()
                }
                if(it is LoadState.Loaded){
                    dismissProgress()
                    // The phone is read from the field again at success time, so it shows whatever
                    // the field holds now.
                    val phone = edit_phone.text?.toString()
                    // Updates the cached user info in place and assigns it back; when nothing is
                    // cached it stays null.
                    UserSession.userInfo = UserSession.userInfo?.also {
                        it.phone = phone
                    }

                    // Back and outside touches cannot dismiss this dialog, so its positive button
                    // is the only way shown here to finish the screen.
                    KAlertDialog.show(this@ChangePhoneActivity){
                        title = "手机号修改成功!"
                        message = "您修改的手机号为 " + phone
                        cancelable = false
                        canceledOnTouchOutside = false
                        positiveText = "知道了"
                    }.onPositiveButtonClick {
                        finish()
                    }
                }
                if(it is LoadState.LoadError){
                    dismissProgress()
                    ToastHelper.show(StringUtils.valueOrFallback(it.exception?.message,"手机号修改失败"))

                    if(it.code == 1002){
                        edit_pic_code.setText("")
                        view_img_code.performClick()
                    }
                }
            }
        }
    }

    override fun initData() {
        super.initData()
        with(viewModel){
            getCaptcha()
        }
    }

    /**
     * These accessors let the observer and the send-code click share one captcha key.
     */
    fun setCaptchaKey(captchaKey:String){
        this.captchaKey = captchaKey
    }

    fun getCaptchaKey():String{
        return  captchaKey
    }

}
