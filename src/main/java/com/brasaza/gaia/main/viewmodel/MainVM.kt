/*
 * Loads the main screen's data and handles app update prompts. Each loader posts Loading, then
 * Loaded with the cast result or LoadError, to its own LiveData, so screens observe state rather
 * than call results. Both version checks save the download URLs to MMKV before posting Loaded, and
 * the update dialog later reads the URL from there rather than from the result object. Dialogs are
 * launched on GlobalScope and switched to the main thread before they are built. Device info
 * upload only logs its outcome.
 */
package com.brasaza.gaia.main.viewmodel

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.brasaza.gaia.account.WelcomeActivity
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.ListResponse
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.onFailure
import com.brasaza.gaia.core.net.onSuccess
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
import androidx.lifecycle.MutableLiveData

class MainVM(private val service: MainApi) : BaseViewModel() {

    val menuState = MutableLiveData<LoadState>()
    val versionUpdateState = MutableLiveData<LoadState>()
    val mineVersionState = MutableLiveData<LoadState>()
    val pendingCountState = MutableLiveData<LoadState>()

    /**
     * When showLoading is true, Loading is posted before the null check, so a null userId still
     * shows Loading first and then throws AppHelper.nullDataError inside the call block without
     * reaching the service.
     */
    fun loadMenuList(userId: String?, showLoading: Boolean = true) = launch {
        call {
            if (showLoading) {
                menuState.postValue(LoadState.Loading)
            }
            if (userId == null) throw AppHelper.nullDataError
            service.getMenuTree(userId)

        }.onSuccess {
            // The cast is nullable, so a null result becomes Loaded(null), while a non-null value
            // of another type would throw ClassCastException here.
            val data = it as ListResponse<*>?
            menuState.postValue(LoadState.Loaded(data))
        }.onFailure {
            menuState.postValue(LoadState.LoadError(it))
        }
    }


    /**
     * Shares its endpoint and MMKV writes with loadMineVersionUpdate and differs only in the
     * LiveData it posts to, so observers of one check do not react to the other.
     */
    fun loadVersionUpdate() = launch {
        call(null, true) {
            versionUpdateState.postValue(LoadState.Loading)
            service.checkVersion()
        }.onSuccess {
            // The URLs are stored before Loaded is posted, so an observer that opens the dialog
            // right away reads the fresh URL. Missing values are stored through valueOrFallback
            // with an empty fallback.
            val data = it as VersionUpdate?
            MMKV.defaultMMKV().putString(
                "KEY_OF_VERSION_UPDATE_URL",
                StringUtils.valueOrFallback(data?.url, "")
            )
                .putString(
                    "KEY_OF_VERSION_UPDATE_SHORT_URL",
                    StringUtils.valueOrFallback(data?.shortUrl, "")
                )
                .commit()

            versionUpdateState.postValue(LoadState.Loaded(data))
        }.onFailure {
            versionUpdateState.postValue(LoadState.LoadError(it))
        }
    }

    fun loadMineVersionUpdate() = launch {
        call(null, true) {
            mineVersionState.postValue(LoadState.Loading)
            service.checkVersion()
        }.onSuccess {
            val data = it as VersionUpdate?

            MMKV.defaultMMKV().putString(
                "KEY_OF_VERSION_UPDATE_URL",
                StringUtils.valueOrFallback(data?.url, "")
            )
                .putString(
                    "KEY_OF_VERSION_UPDATE_SHORT_URL",
                    StringUtils.valueOrFallback(data?.shortUrl, "")
                )
                .commit()

            // Posted only after commit, so the dialog's URL lookup sees this result's values.
            mineVersionState.postValue(LoadState.Loaded(data))
        }.onFailure {
            mineVersionState.postValue(LoadState.LoadError(it))
        }
    }


    /**
     * For WelcomeActivity, the dialog waits one second, and one more if the welcome screen is
     * still on top, for two seconds at most. It then attaches to whatever activity is current,
     * which may differ from the passed context or be null.
     */
    fun showUpdateDialog(context: Context?, result: VersionUpdate, callback: (() -> Unit)? = null) {
        context ?: return
        if (context is WelcomeActivity) {
            GlobalScope.launch {
                // Give the welcome screen time to move on before showing the dialog
                delay(1000)
                unnamed.ActivityStackManager.instance.currentActivity?.get()?.let {
                    if (it is WelcomeActivity) {
                        delay(1000)
                    }
                }

                // A null current activity is passed on, and suspendToShowUploadAlert then returns
                // without showing anything.
                ActivityStackManager.instance.currentActivity?.get().also { activity ->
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
        // GlobalScope.launch runs on Dispatchers.Default, so building and showing the dialog must
        // switch to the main thread.
        withContext(Dispatchers.Main) {
            UpdateDialog.create(context) {
                this.title = (update.title ?: "")
                this.version = (update.versionNumber ?: "")
                this.message = (update.description ?: "")
                // When action is true, the positive click below leaves the dialog open after
                // launching the browser.
                this.forceUpdate = (update.action)

            }
                .withPositiveClick {
                    val intent = Intent()
                    intent.action = "android.intent.action.VIEW"
                    // The URL comes from the last saved version check. valueOrFallback supplies
                    // the default download page in its place.
                    intent.data =
                        Uri.parse(
                            StringUtils.valueOrFallback(
                                MMKV.defaultMMKV().getString(
                                    "KEY_OF_VERSION_UPDATE_URL",
                                    ""
                                ),
                                "http://download.example/mobile/app.html"
                            )
                        )
                    // If no app can handle the VIEW intent, startActivity throws, and a toast is
                    // shown so the click does not crash.
                    try {
                        context.startActivity(intent)
                    } catch (throwable: Throwable) {
                        ToastHelper.show("跳转失败")
                    }
                    if (!update.action) {
                        it.dismiss()
                    }
                }
                .withNegativeClick {
                    it.dismiss()
                }
                .withShowCallback {
                    // The caller's callback runs when the dialog is shown, not when it is
                    // dismissed.
                    callback?.let { it() }
                }
        }
    }

    /**
     * The app version is read from the package info and sent as an empty string if the context or
     * package info is unavailable.
     */
    fun saveDeviceInfo(userId: String, machineCode: String) = launch {
        call {
            val map = HashMap<String, String>()

            val packageManager = AppHelper.context?.packageManager
            val packInfo =
                packageManager?.getPackageInfo(AppHelper.context?.packageName, 0)

            map["appVersion"] = packInfo?.versionName ?: ""
            map["machineCode"] = machineCode
            map["userId"] = userId
            service.saveDeviceInfo(map)
        }.onSuccess {
            // The outcome is only logged, and no LiveData reports it to the UI.
            Log.i("saveDeviceInfo", "success")
        }.onFailure {
            Log.i("saveDeviceInfo", "error")
        }
    }

    fun loadPendingCount() = launch {
        call(null, true) {
            pendingCountState.postValue(LoadState.Loading)
            service.getPendingCount()
        }.onSuccess {
            // As with the menu, a null result is posted as Loaded(null).
            val data = it as TaskCountResult?
            pendingCountState.postValue(LoadState.Loaded(data))
        }.onFailure {
            pendingCountState.postValue(LoadState.LoadError(it))
        }
    }


}
