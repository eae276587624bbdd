/*
 * Runs the QR-code flows (login lookup, coupon, subsidy lookups, repair check, login confirm and
 * cancel) against QRCodeApi and reports each one's progress through LiveData. Each public method
 * launches a coroutine and returns its Job. It hands call a lambda that posts Loading, along with
 * the service request. It then maps the Result it gets back onto that method's own state: Loaded
 * with the data on Success, or LoadError with the exception on Error. The methods share only the
 * injected service, and the shown code needs no particular call order.
 */
package com.brasaza.gaia.qrcode.viewmodel

import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.GaiaException
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.Result
import com.brasaza.gaia.qrcode.model.QRCodeScanInfo
import com.brasaza.gaia.qrcode.model.QRCodeScanLoginInfo
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import unnamed.LoginAction
import unnamed.QRCodeApi
import androidx.lifecycle.MutableLiveData

class QRCodeVM(private val service: QRCodeApi) : BaseViewModel() {
    /**
     * Each state below is written by exactly one method. With postValue, a Loading quickly
     * followed by Loaded may reach observers only as Loaded, because only the last pending value
     * is dispatched.
     */
    val scanLoginState: MutableLiveData<LoadState> = MutableLiveData()
    val scanCouponState: MutableLiveData<LoadState> = MutableLiveData()
    val scanSubsidyState: MutableLiveData<LoadState> = MutableLiveData()
    val subsidyCheckInfoState: MutableLiveData<LoadState> = MutableLiveData()
    val checkRepairInfoState: MutableLiveData<LoadState> = MutableLiveData()
    val checkLoginState: MutableLiveData<LoadState> = MutableLiveData()
    private val cancelLoginState: MutableLiveData<LoadState> = MutableLiveData()

    /**
     * Looks up the info behind a scanned login URL. Cancelling the returned Job stops the request
     * coroutine.
     */
    fun scanLogin(url: String): Job = launch {
        // Declared var so the catch below can turn a Success into an Error.
        var result: Result<*> = call({ scanLoginState.postValue(LoadState.Loading) }) {
            service.getLoginUrlInfo(url)
        }
        // A GaiaException raised while publishing the data is reported as an error
        try {
            if (result is Result.Success) {
                scanLoginState.postValue(LoadState.Loaded(result.data))
            }
        } catch (e: GaiaException) {
            result = Result.Error(e)
        }
        // This branch handles both a failed request and a Success whose publishing threw. For
        // example, if Success is returned but postValue raises GaiaException, result becomes
        // Error(e), and LoadError(e) is posted instead of Loaded.
        if (result is Result.Error) {
            scanLoginState.postValue(LoadState.LoadError(result.exception))
        }
    }

    /**
     * Same flow as scanLogin, but for a coupon URL, with results going to scanCouponState.
     */
    fun scanCoupon(url: String): Job = launch {
        var result: Result<*> = call({ scanCouponState.postValue(LoadState.Loading) }) {
            service.getCouponByUrl(url)
        }
        try {
            if (result is Result.Success) {
                scanCouponState.postValue(LoadState.Loaded(result.data))
            }
        } catch (e: GaiaException) {
            result = Result.Error(e)
        }
        if (result is Result.Error) {
            scanCouponState.postValue(LoadState.LoadError(result.exception))
        }
    }

    /**
     * Same flow, resolving subsidy info from the URL into scanSubsidyState.
     */
    fun scanSubsidy(url: String): Job = launch {
        var result: Result<*> = call({ scanSubsidyState.postValue(LoadState.Loading) }) {
            service.getSubsidyInfoByUrl(url)
        }
        try {
            if (result is Result.Success) {
                scanSubsidyState.postValue(LoadState.Loaded(result.data))
            }
        } catch (e: GaiaException) {
            result = Result.Error(e)
        }
        if (result is Result.Error) {
            scanSubsidyState.postValue(LoadState.LoadError(result.exception))
        }
    }

    /**
     * Accepts a nullable URL. A null is sent to the service as an empty string rather than
     * skipping the request.
     */
    fun getSubsidyCheckInfo(url: String?): Job = launch {
        var result: Result<*> = call({ subsidyCheckInfoState.postValue(LoadState.Loading) }) {
            service.getSubsidyInfo(url ?: "")
        }
        try {
            if (result is Result.Success) {
                subsidyCheckInfoState.postValue(LoadState.Loaded(result.data))
            }
        } catch (e: GaiaException) {
            result = Result.Error(e)
        }
        if (result is Result.Error) {
            subsidyCheckInfoState.postValue(LoadState.LoadError(result.exception))
        }
    }

    /**
     * Sends the whole scan info to checkSubsidy. The outcome lands in checkRepairInfoState, not in
     * the subsidy states.
     */
    fun checkRepairInfo(info: QRCodeScanInfo): Job = launch {
        var result: Result<*> = call({ checkRepairInfoState.postValue(LoadState.Loading) }) {
            service.checkSubsidy(info)
        }
        try {
            if (result is Result.Success) {
                checkRepairInfoState.postValue(LoadState.Loaded(result.data))
            }
        } catch (e: GaiaException) {
            result = Result.Error(e)
        }
        if (result is Result.Error) {
            checkRepairInfoState.postValue(LoadState.LoadError(result.exception))
        }
    }

    fun checkLogin(code: String, action: LoginAction): Job = launch {
        var result: Result<*> = call({ checkLoginState.postValue(LoadState.Loading) }) {
            // The scanned code and the numeric code of the chosen action travel together in one
            // QRCodeScanLoginInfo.
            service.operateLoginQrCode(QRCodeScanLoginInfo(code, action.actionCode))
        }
        try {
            if (result is Result.Success) {
                checkLoginState.postValue(LoadState.Loaded(result.data))
            }
        } catch (e: GaiaException) {
            result = Result.Error(e)
        }
        if (result is Result.Error) {
            checkLoginState.postValue(LoadState.LoadError(result.exception))
        }
    }

    /**
     * Uses the same endpoint as checkLogin, with the action fixed to CANCEL_LOGIN. Its state is
     * private, so only this class can read it.
     */
    fun cancelLogin(code: String): Job = launch {
        var result: Result<*> = call({ cancelLoginState.postValue(LoadState.Loading) }) {
            service.operateLoginQrCode(QRCodeScanLoginInfo(code, LoginAction.CANCEL_LOGIN.actionCode))
        }
        try {
            if (result is Result.Success) {
                cancelLoginState.postValue(LoadState.Loaded(result.data))
            }
        } catch (e: GaiaException) {
            result = Result.Error(e)
        }
        if (result is Result.Error) {
            cancelLoginState.postValue(LoadState.LoadError(result.exception))
        }
    }
}
