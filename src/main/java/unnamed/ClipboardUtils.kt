package unnamed

import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import com.brasaza.gaia.account.LoginActivity
import com.brasaza.gaia.account.WelcomeActivity
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.extension.KAppleAlertDialog
import com.brasaza.gaia.core.manager.DialogManger
import com.brasaza.gaia.rescue_input.activity.RescueInputActivity
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object ClipboardUtils : KoinComponent {
  private var monitoringEnabled = false
  private var suppressed = false

  private val apiLazy: Lazy<MiscApi> = inject<MiscApi>()

  /**
   * Returns only the first clip item as text, cut to maxLength characters (default 500). Returns
   * null when the context or clipboard is missing, the clip is empty, or anything throws.
   */
  fun getClipboardText(context: Context? = AppHelper.context, limit: Int? = null): String? {
    var clipContent: String? = null
    val maxLength = limit ?: 500
    try {
      val clipboard =
        context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
      if (clipboard != null) {
        val primaryClip = clipboard.primaryClip
        if (primaryClip != null && primaryClip.itemCount > 0) {
          clipContent =
            primaryClip.getItemAt(0)?.coerceToText(context)?.toString()
          if (!clipContent.isNullOrEmpty()) {
            if (clipContent.length > maxLength) {
              clipContent = clipContent.substring(0, maxLength)
            }
            return clipContent
          }
        }
      }
    } catch (e: Throwable) {
      Log.e("Clipboard", e.message)
    }
    return null
  }

  fun checkClipboard(activity: BaseActivity) {
    // Login and welcome screens never read the clipboard.
    if (activity is LoginActivity || activity is WelcomeActivity) return
    // read clipboard
    val clipText = getClipboardText(activity)
    if (clipText.isNullOrEmpty()) return

    val lastContent = loadSavedClipContent()
    // 剪贴板内容是否发生变化
    if (lastContent != clipText) {
      saveClipContent(clipText)
      // show alert
      val ticket = MMKV.defaultMMKV().getString("MMKV_KEY_OF_TICKET", "")
      // The dialog needs both a non-empty stored ticket and monitoring switched on.
      val shouldShowDialog = !ticket.isNullOrEmpty() && monitoringEnabled
      if (shouldShowDialog) {
        showRescueDialog(activity, clipText)
      }
    }
  }

  private val cacheKey = "KEY_OF_CACHE_CLIP_CONTENT"
  fun saveClipContent(message: String) {
    MMKV.defaultMMKV().putString(cacheKey, message).commit()
  }

  private fun loadSavedClipContent(): String {
    return MMKV.defaultMMKV().getString(cacheKey, "") ?: ""
  }

  private fun showRescueDialog(activity: BaseActivity, message: String) {
    if (message.isNotEmpty()) {
      // suppressed stops dialogs from stacking. It becomes true on the main thread once a report
      // arrives, and any button or dismiss clears it.
      if (!suppressed) {
        requestAnalysis(message, onSuccess = { report ->
          if (!report.isNullOrEmpty()) {
            // onSuccess runs on the IO thread, so the dialog is built on Main.
            GlobalScope.launch(context = Dispatchers.Main) {
              suppressed = true
              // The dialog goes on whichever activity is on top when the response comes back. If
              // none is a BaseActivity, nothing is shown.
              val topActivity = ActivityStackManager
                .instance.currentActivity?.get() as? BaseActivity
              topActivity?.run {
                KAppleAlertDialog.show(this, DialogManger.Priority.CLIP_PRIORITY) {
                  this.title = "你是否要解析剪切板的内容"
                  this.message = message
                  this.negativeText = "取消"
                  this.positiveText = "是的，帮我解析"
                  this.cancelable = false
                  this.canceledOnTouchOutside = false
                }.onPositiveButtonClick { dialog ->
                  AnalyticsTracker.track("clipboard_monitor", "popup", "click_ok")
                  suppressed = false
                  dialog.dismiss()
                  RescueInputActivity.launch(
                    activity,
                    message,
                    report,
                    RescueInputActivity.FromType.ClipAlert
                  )
                }.onNegativeButtonClick {
                  AnalyticsTracker.track("clipboard_monitor", "popup", "click_cancel")
                  suppressed = false
                  it.dismiss()
                }.onDismiss {
                  suppressed = false
                }
              }
            }
          }
        }, onError = {
          Log.e("Clipboard", it?.message)
        })
      }
    }
  }

  private fun requestAnalysis(
    message: String,
    onSuccess: ((String?) -> Unit)?,
    onError: ((Throwable?) -> Unit)?
  ) {
    // Both callbacks run on the IO thread. onSuccess gets result.data, which may be null. A null
    // or empty report shows no dialog.
    GlobalScope.launch(context = Dispatchers.IO) {
      val result = try {
        val params = hashMapOf<String, String>()
        params["message"] = message
        resolveApi().checkAccidentMessage(params)
      } catch (e: Throwable) {
        onError?.invoke(e)
        return@launch
      }
      onSuccess?.invoke(result.data)
    }.start()
  }

  fun enableMonitoring() {
    monitoringEnabled = true
  }

  fun disableMonitoring() {
    monitoringEnabled = false
  }

  private fun resolveApi(): MiscApi {
    return apiLazy.value
  }
}
