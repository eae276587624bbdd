/*
 * Validates and submits appointments and looks up contact details by phone, reporting each through
 * its own LiveData as Loading, Loaded or LoadError. addAppoint picks the endpoint from indexId,
 * checks fields in order, and stops at the first failure. Blank optional fields then become null
 * before the request, which runs through call, whose before hook sets Loading.
 */
package com.brasaza.gaia.appointment.viewmodel

import com.brasaza.gaia.core.net.onSuccess
import com.brasaza.gaia.core.net.onFailure
import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.appointment.model.AddNewAppoint
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.LoadState.LoadError
import com.brasaza.gaia.core.net.LoadState.Loaded
import com.brasaza.gaia.core.net.LoadState.Loading
import kotlinx.coroutines.launch
import unnamed.AppointmentApi
import unnamed.StringUtils.isChineseOrLetters
import unnamed.StringUtils.isPhoneNumber
import unnamed.StringUtils.isPlateNumber

class AddAppointVM(private val service: AppointmentApi) :
    BaseViewModel() {


    val contactState: MutableLiveData<LoadState> = MutableLiveData()

    /**
     * A failed check lands here as LoadError with no Loading first, because no request is made.
     */
    val appointState: MutableLiveData<LoadState> = MutableLiveData()

    fun getContactInfo(phone: String) = launch {
        call(before = {
            contactState.value = Loading
        }, block = {
            service.getContactByPhone(phone)
        }).onSuccess {
            contactState.value = Loaded(it)
        }.onFailure {
            contactState.value = LoadError(it)
        }
    }

    fun addAppoint(appoint: AddNewAppoint) = launch {
        val url: String
        // Without indexId the request goes to booking-order; with one it becomes a collision order
        // for that id, and its mileage, model and bookingType are filled from the form values.
        if (appoint.indexId.isNullOrEmpty()) {
            url = "/api/app/booking-order"
        } else {
            // This copy runs before the blank checks below, so an empty orderMileage leaves
            // currentMileage empty too, and both end as null.
            appoint.currentMileage = appoint.orderMileage
            appoint.vehicleModel = appoint.vehicleType
            appoint.bookingType = 1
            url = "/api/app/collision/order/${appoint.indexId}"
        }
        // Checks run as phone, name, brand, plate, then mileage, and only the first failure is
        // reported.
        if (appoint.phone == null || !isPhoneNumber(appoint.phone!!)) {
            appointState.value = LoadError(gaiaException("请输入正确的手机号"))
            return@launch
        }
        if (appoint.name == null || !appoint.name.isChineseOrLetters()) {
            appointState.value = LoadError(gaiaException("请输入正确的姓名"))
            return@launch
        }

        if (appoint.vehicleBrand.isNullOrEmpty()) {
            appointState.value = LoadError(gaiaException("请选择车辆型号"))
            return@launch
        }

        // The plate number is optional and is validated only when it is not empty.
        if (!appoint.plateNumber.isNullOrEmpty()) {
            if (!isPlateNumber(appoint.plateNumber!!)) {
                appointState.value = LoadError(gaiaException("请输入正确车牌号"))
                return@launch
            }
        }

        // For example, "1000000" passes, while "1000001" and "0" are rejected, and text that
        // toLong cannot parse, such as "12.5", is rejected in the catch.
        if (!appoint.orderMileage.isNullOrEmpty()) {
            try {
                val maxMileage = appoint.orderMileage!!.toLong()
                if (maxMileage > 1000000) {
                    appointState.value = LoadError(gaiaException("最大里程不能超过1000000km"))
                    return@launch
                }
                if (maxMileage == 0L) {
                    appointState.value = LoadError(gaiaException("请输入正确的里程"))
                    return@launch
                }
            } catch (e: Exception) {
                appointState.value = LoadError(gaiaException("最大里程不能超过1000000km"))
                return@launch
            }
        }
        // Empty optional strings become null, so the request object holds no empty values for
        // them.
        if (appoint.vin.isNullOrEmpty()) {
            appoint.vin = null
        }
        if (appoint.plateNumber.isNullOrEmpty()) {
            appoint.plateNumber = null
        }
        if (appoint.currentMileage.isNullOrEmpty()) {
            appoint.currentMileage = null
        }
        if (appoint.orderMileage.isNullOrEmpty()) {
            appoint.orderMileage = null
        }

        call(before = {
            appointState.value = Loading
        }, block = {
            service.createAppoint(url, appoint)
        }).onSuccess {
            appointState.value = Loaded(it)
        }.onFailure {
            appointState.value = LoadError(it)
        }
    }
}
