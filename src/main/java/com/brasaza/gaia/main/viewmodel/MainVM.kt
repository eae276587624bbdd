package com.brasaza.gaia.main.viewmodel

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.brasaza.gaia.account.WelcomeActivity
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.ListResponse
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.main.model.TaskCountResult
import com.brasaza.gaia.main.model.VersionUpdate
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ActivityStackManager
import unnamed.AppHelper
import unnamed.MainApi
import unnamed.StringUtils
import unnamed.ToastHelper
import unnamed.UpdateDialog
import unnamed.jf

class MainVM(private val service: MainApi) : BaseViewModel() {

    val menuState = jf<LoadState>()
    val versionUpdateState = jf<LoadState>()
    val mineVersionState = jf<LoadState>()
    val pendingCountState = jf<LoadState>()

    fun loadMenuList(userId: String?, showLoading: Boolean = true) = launch {
        call {
            // With `showLoading` false, a refresh moves straight to `Loaded` or `LoadError`.
            if (showLoading) {
                menuState.a(LoadState.Loading)
            }
            // A null user id fails before any request, so the state ends in `LoadError`.
            if (userId == null) throw AppHelper.getNullDataError()
            service.getMenuList(userId)

        }.handle {
            val data = it as ListResponse<*>?
            menuState.a(LoadState.Loaded(data))
        }.handleError {
            menuState.a(LoadState.LoadError(it))
        }
    }


    fun loadVersionUpdate() = launch {
        call(null, true) {
            versionUpdateState.a(LoadState.Loading)
            service.getVersionUpdate()
        }.handle {
            // Both links are stored and committed before `Loaded` is posted, so an observer that
            // opens the dialog reads the new values.
            val data = it as VersionUpdate?
            MMKV.a().putString(
                "KEY_OF_VERSION_UPDATE_URL",
                StringUtils.valueOrFallback(data?.url, "")
            )
                .putString(
                    "KEY_OF_VERSION_UPDATE_SHORT_URL",
                    StringUtils.valueOrFallback(data?.shortUrl, "")
                )
                .commit()

            versionUpdateState.a(LoadState.Loaded(data))
        }.handleError {
            versionUpdateState.a(LoadState.LoadError(it))
        }
    }

    fun loadMineVersionUpdate() = launch {
        call(null, true) {
            mineVersionState.a(LoadState.Loading)
            service.getVersionUpdate()
        }.handle {
            // This writes the same keys as `loadVersionUpdate`; only the state field it reports to
            // differs.
            val data = it as VersionUpdate?

            MMKV.a().putString(
                "KEY_OF_VERSION_UPDATE_URL",
                StringUtils.valueOrFallback(data?.url, "")
            )
                .putString(
                    "KEY_OF_VERSION_UPDATE_SHORT_URL",
                    StringUtils.valueOrFallback(data?.shortUrl, "")
                )
                .commit()

            mineVersionState.a(LoadState.Loaded(data))
        }.handleError {
            mineVersionState.a(LoadState.LoadError(it))
        }
    }


    fun showUpdateDialog(context: Context?, result: VersionUpdate, callback: (() -> Unit)? = null) {
        context ?: return
        if (context is WelcomeActivity) {
            GlobalScope.launch {
                // Give the welcome screen time to move on before showing the dialog
                delay(1000)
                unnamed.ActivityStackManager.getInstance().currentActivity?.get()?.let {
                    if (it is WelcomeActivity) {
                        delay(1000)
                    }
                }

                // The dialog goes to whichever activity is on top at this moment, not the passed
                // context. If there is none, no dialog is shown.
                ActivityStackManager.getInstance().currentActivity?.get().also { activity ->
                    suspendToShowUploadAlert(activity, result, callback)
                }
            }
        } else {
            GlobalScope.launch {
                suspendToShowUploadAlert(context, result, callback)
            }
        }
    }

    private suspend fun suspendToShowUploadAlert(
        context: Context?,
        update: VersionUpdate,
        callback: (() -> Unit)?
    ) {
        context ?: return
        // Both callers launch on `GlobalScope`, so building the dialog has to switch to the main
        // thread.
        withContext(Dispatchers.Main) {
            UpdateDialog.build(context) {
                this.setTitle(update.title ?: "")
                this.setVersion(update.versionNumber ?: "")
                this.setMessage(update.description ?: "")
                this.setForceUpdate(update.action)

            }
                .withPositiveClick {
                    val intent = Intent()
                    intent.action = "android.intent.action.VIEW"
                    // The link comes from the stored value saved by the last successful version
                    // fetch, not from `update`. A fixed download page is passed as the fallback.
                    intent.data =
                        Uri.parse(
                            StringUtils.valueOrFallback(
                                MMKV.a().getString(
                                    "KEY_OF_VERSION_UPDATE_URL",
                                    ""
                                ),
                                "http://download.example/mobile/app.html"
                            )
                        )
                    // A failure to start the view intent shows a toast instead of propagating.
                    try {
                        context.startActivity(intent)
                    } catch (throwable: Throwable) {
                        ToastHelper.show("跳转失败")
                    }
                    // When `update.action` is true (it is also passed to `setForceUpdate`), the
                    // dialog stays open after the positive click. Only the non-forced case
                    // dismisses it.
                    if (!update.action) {
                        it.dismiss()
                    }
                }
                .withNegativeClick {
                    it.dismiss()
                }
                .withShowCallback {
                    // The callback runs when the dialog is shown, not when it is dismissed.
                    callback?.let { it() }
                }
        }
    }

    fun saveDeviceInfo(userId: String, machineCode: String) = launch {
        call {
            val map = HashMap<String, String?>()

            val packageManager = AppHelper.getContext()?.packageManager
            val packInfo =
                packageManager?.getPackageInfo(AppHelper.getContext()?.packageName, 0)

            // Missing package info sends an empty `appVersion` instead of failing the call.
            map["appVersion"] = packInfo?.versionName ?: ""
            map["machineCode"] = machineCode
            map["userId"] = userId
            service.saveDeviceInfo(map)
        }.handle {
            Log.i("saveDeviceInfo", "success")
        }.handleError {
            Log.i("saveDeviceInfo", "error")
        }
    }

    fun loadPendingCount() = launch {
        call(null, true) {
            pendingCountState.a(LoadState.Loading)
            service.getTaskCount()
        }.handle {
            val data = it as TaskCountResult?
            pendingCountState.a(LoadState.Loaded(data))
        }.handleError {
            pendingCountState.a(LoadState.LoadError(it))
        }
    }


}
