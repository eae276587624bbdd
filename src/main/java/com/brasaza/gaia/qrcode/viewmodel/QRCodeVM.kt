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
import unnamed.jf

/**
 * Each operation publishes to its own state holder: Loading first, then Loaded with the response
 * data or LoadError with the exception.
 */
class QRCodeVM(private val service: QRCodeApi) : BaseViewModel() {
    val scanLoginState: jf<LoadState> = jf()
    val scanCouponState: jf<LoadState> = jf()
    val scanSubsidyState: jf<LoadState> = jf()
    val subsidyCheckInfoState: jf<LoadState> = jf()
    val checkRepairInfoState: jf<LoadState> = jf()
    val checkLoginState: jf<LoadState> = jf()
    /**
     * Private, so callers cannot observe the outcome of cancelLogin.
     */
    private val cancelLoginState: jf<LoadState> = jf()

    fun scanLogin(url: String): Job = launch {
        // `result` is a var so that a failure while publishing Loaded can replace a Success with
        // an Error.
        var result: Result<*> = call({ scanLoginState.a(LoadState.Loading) }) {
            service.getLoginUrlInfo(url)
        }
        // A GaiaException raised while publishing the data is reported as an error
        try {
            if (result is Result.Success) {
                scanLoginState.a(LoadState.Loaded(result.data))
            }
        } catch (e: GaiaException) {
            result = Result.Error(e)
        }
        // This check comes after the try, so a failed request and a failure while publishing
        // Loaded both end in LoadError. A result that is neither Success nor Error publishes
        // nothing after Loading.
        if (result is Result.Error) {
            scanLoginState.a(LoadState.LoadError(result.exception))
        }
    }

    fun scanCoupon(url: String): Job = launch {
        var result: Result<*> = call({ scanCouponState.a(LoadState.Loading) }) {
            service.getCouponByUrl(url)
        }
        try {
            if (result is Result.Success) {
                scanCouponState.a(LoadState.Loaded(result.data))
            }
        } catch (e: GaiaException) {
            result = Result.Error(e)
        }
        if (result is Result.Error) {
            scanCouponState.a(LoadState.LoadError(result.exception))
        }
    }

    fun scanSubsidy(url: String): Job = launch {
        var result: Result<*> = call({ scanSubsidyState.a(LoadState.Loading) }) {
            service.getSubsidyInfoByUrl(url)
        }
        try {
            if (result is Result.Success) {
                scanSubsidyState.a(LoadState.Loaded(result.data))
            }
        } catch (e: GaiaException) {
            result = Result.Error(e)
        }
        if (result is Result.Error) {
            scanSubsidyState.a(LoadState.LoadError(result.exception))
        }
    }

    fun getSubsidyCheckInfo(url: String?): Job = launch {
        var result: Result<*> = call({ subsidyCheckInfoState.a(LoadState.Loading) }) {
            // A null url is still sent, as an empty string, rather than skipping the request.
            service.getSubsidyInfo(url ?: "")
        }
        try {
            if (result is Result.Success) {
                subsidyCheckInfoState.a(LoadState.Loaded(result.data))
            }
        } catch (e: GaiaException) {
            result = Result.Error(e)
        }
        if (result is Result.Error) {
            subsidyCheckInfoState.a(LoadState.LoadError(result.exception))
        }
    }

    fun checkRepairInfo(info: QRCodeScanInfo): Job = launch {
        var result: Result<*> = call({ checkRepairInfoState.a(LoadState.Loading) }) {
            service.checkSubsidy(info)
        }
        try {
            if (result is Result.Success) {
                checkRepairInfoState.a(LoadState.Loaded(result.data))
            }
        } catch (e: GaiaException) {
            result = Result.Error(e)
        }
        if (result is Result.Error) {
            checkRepairInfoState.a(LoadState.LoadError(result.exception))
        }
    }

    fun checkLogin(code: String, action: LoginAction): Job = launch {
        var result: Result<*> = call({ checkLoginState.a(LoadState.Loading) }) {
            // The QR code and the chosen action go to the same endpoint that cancelLogin uses.
            service.operateLoginQrCode(QRCodeScanLoginInfo(code, action.actionCode))
        }
        try {
            if (result is Result.Success) {
                checkLoginState.a(LoadState.Loaded(result.data))
            }
        } catch (e: GaiaException) {
            result = Result.Error(e)
        }
        if (result is Result.Error) {
            checkLoginState.a(LoadState.LoadError(result.exception))
        }
    }

    fun cancelLogin(code: String): Job = launch {
        var result: Result<*> = call({ cancelLoginState.a(LoadState.Loading) }) {
            // Same endpoint as checkLogin, with the action fixed to CANCEL_LOGIN.
            service.operateLoginQrCode(QRCodeScanLoginInfo(code, LoginAction.CANCEL_LOGIN.actionCode))
        }
        try {
            if (result is Result.Success) {
                cancelLoginState.a(LoadState.Loaded(result.data))
            }
        } catch (e: GaiaException) {
            result = Result.Error(e)
        }
        if (result is Result.Error) {
            cancelLoginState.a(LoadState.LoadError(result.exception))
        }
    }
}
