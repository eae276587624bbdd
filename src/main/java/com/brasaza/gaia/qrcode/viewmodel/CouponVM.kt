/*
 * Fetches a coupon's details and verifies a coupon through CouponApi, and reports each request's
 * progress on its own LiveData. Both methods follow the same sequence. The first lambda given to
 * call sets Loading and the second performs the request. A Success result then becomes Loaded, and
 * an Error result becomes LoadError.
 */
package com.brasaza.gaia.qrcode.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.GaiaException
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.Result
import kotlinx.coroutines.launch
import unnamed.CouponApi

class CouponVM(private val service: CouponApi) : BaseViewModel() {
    val couponInfoState = MutableLiveData<LoadState>()
    val verifyState = MutableLiveData<LoadState>()

    fun getCouponInfo(code: String) = launch {
        var result = call({
            couponInfoState.value = LoadState.Loading
        }) {
            service.getCouponDetail(code)
        }
        // A GaiaException raised while handling the data is reported as an error
        try {
            if (result is Result.Success<*>) {
                val data = result.data
                couponInfoState.value = LoadState.Loaded(data)
            }
        } catch (e: GaiaException) {
            result = Result.Error(e)
        }
        // The catch reassigns result, so this check covers two cases: an Error returned by call,
        // and a GaiaException thrown while Loaded was being published.
        if (result is Result.Error) {
            val exception = result.exception
            couponInfoState.value = LoadState.LoadError(exception)
        }
    }

    fun verifyCoupon(code: String) = launch {
        // The code is sent as a one-entry body under the key couponNo, not as a plain argument.
        val map = hashMapOf<String, Any>("couponNo" to code)
        var result = call({
            verifyState.value = LoadState.Loading
        }) {
            service.verifyCoupon(map)
        }
        // A GaiaException raised while handling the data is reported as an error
        try {
            if (result is Result.Success<*>) {
                val data = result.data
                verifyState.value = LoadState.Loaded(data)
            }
        } catch (e: GaiaException) {
            result = Result.Error(e)
        }
        if (result is Result.Error) {
            val exception = result.exception
            verifyState.value = LoadState.LoadError(exception)
        }
    }
}
