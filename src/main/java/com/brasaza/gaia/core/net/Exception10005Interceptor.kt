/*
 * Reads every response body as a GaiaResponse JSON envelope. On code 10005 it shows one modal
 * dialog on the current activity and drops msg from the body it passes on; otherwise the content
 * passes through unchanged. Reading body.string() consumes the stream, so every path that reads it
 * builds a new body from the string.
 */
package com.brasaza.gaia.core.net

import com.brasaza.gaia.R
import com.brasaza.gaia.core.extension.KAlertDialog
import com.brasaza.gaia.main.MainActivity
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import unnamed.ActivityStackManager
import unnamed.GsonHelper
import unnamed.SearchEventSource
import unnamed.postEvent

class Exception10005Interceptor : Interceptor {

    companion object {
        /**
         * Lives in the companion, so it is shared by all instances and stops dialogs from stacking
         * up. It is cleared only by the positive button.
         */
        private var isShowNoPermissionDialog = false
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        var response = chain.proceed(chain.request())
        response.body?.string()?.let { content ->
            runCatching {
                // If the body is not JSON or does not match the envelope, runCatching yields null
                // and the content falls through to be re-wrapped unchanged.
                GsonHelper.gson.fromJson(content, GaiaResponse::class.java) as GaiaResponse<*>?
            }.getOrNull()?.let {
                if (it.code == 10005) {
                    showNoPermissionDialog(it.msg)
                    // msg is set to null because the dialog has already shown it, and only code
                    // and data go downstream.
                    val newContent = GsonHelper.toJson(GaiaResponse(it.code, it.data, null))
                    val body = newContent.toResponseBody("application/json; charset=UTF-8".toMediaTypeOrNull())
                    response = response.newBuilder().body(body).build()
                    return response
                }
            }
            // The original body was consumed above, so it is rebuilt from the read content
            val body = content.toResponseBody("application/json; charset=UTF-8".toMediaTypeOrNull())
            response = response.newBuilder().body(body).build()
        }
        return response
    }

    private fun showNoPermissionDialog(msg: CharSequence?, listener: (() -> Unit)? = null) {
        // While a dialog is pending, further 10005 responses still have their body rewritten but
        // show nothing.
        if (isShowNoPermissionDialog) return
        val activity = ActivityStackManager.instance.currentActivity?.get()
        activity?.let {
            var newMsg = msg
            if (newMsg.isNullOrEmpty()) {
                newMsg = activity.getString(R.string.str_function_no_permission)
            }
            // The flag is set on the network thread, before the dialog is posted, so parallel
            // calls skip it straight away.
            isShowNoPermissionDialog = true
            activity.runOnUiThread {
                KAlertDialog.show(activity) {
                    title = "提示"
                    message = newMsg!!
                    negativeText = "返回"
                    canceledOnTouchOutside = false
                    cancelable = false
                }.onPositiveButtonClick {
                    it.dismiss()
                    // Finishes every activity on the stack except MainActivity, which leaves the
                    // user there, then posts a search timestamp event.
                    ActivityStackManager.instance.activityStack?.forEach {
                        if (it?.javaClass != MainActivity::class.java) {
                            it?.finish()
                        }
                    }
                    SearchEventSource.instance.postTimestamp()
                    isShowNoPermissionDialog = false
                }.onShow {
                    isShowNoPermissionDialog = true
                }
            }
        }
    }
}
