/*
 * Drives vehicle and customer search, detail and edit screens by sending each SearchInfoApi
 * request from a block started through launch and publishing that request's progress to its own
 * MutableLiveData. Every public method follows the same path: it sets its field to
 * LoadState.Loading, runs the request inside call, and then stores Loaded with result.data on
 * Result.Success or LoadError with result.exception on Result.Error. No method reads another
 * method's field, so calls can happen in any order. If the same method is called twice, both runs
 * write the same field, and whichever finishes last sets the final value. Because the fields are
 * written through value, LiveData requires these blocks to run on the main thread.
 */
package com.brasaza.gaia.search_info.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.Result
import com.brasaza.gaia.rescue.model.RescueListRequest
import com.brasaza.gaia.search_info.model.SearchPersonContactPhonePutModel
import com.brasaza.gaia.search_info.model.SearchVehicleInfoEditModel
import com.brasaza.gaia.search_info.model.SearchVehicleMaintainPutModel
import kotlinx.coroutines.launch
import unnamed.SearchInfoApi

/**
 * service is the only data source. Every request and every update in this class goes through it.
 */
class SearchInfoVM(private val service: SearchInfoApi) : BaseViewModel() {

    /**
     * Each field holds the latest state of one request and is written only by the method that
     * sends that request. The fields are created without an initial value, so each one stays null
     * until its method first runs.
     */
    val searchVehicleList = MutableLiveData<LoadState?>()
    val searchPersonList = MutableLiveData<LoadState?>()
    val vehicleDetail = MutableLiveData<LoadState?>()
    /**
     * Only the VIN overload of getVehicleDetail writes this field. A reload by VIN therefore never
     * replaces the state that the id-based getVehicleDetail stored in vehicleDetail.
     */
    val refreshVehicleDetail = MutableLiveData<LoadState?>()
    val personDetail = MutableLiveData<LoadState?>()
    val personDetailByPhone = MutableLiveData<LoadState?>()
    val personVehicleList = MutableLiveData<LoadState?>()
    val personCouponList = MutableLiveData<LoadState?>()
    val personRemarkList = MutableLiveData<LoadState?>()
    val bookingOrderList = MutableLiveData<LoadState?>()
    val vehicleRescueList = MutableLiveData<LoadState?>()
    val vehiclePersonAndMaintain = MutableLiveData<LoadState?>()
    val klcServiceList = MutableLiveData<LoadState?>()
    val vehicleRemarkList = MutableLiveData<LoadState?>()
    val mileageUpdate = MutableLiveData<LoadState?>()
    val contactNameUpdate = MutableLiveData<LoadState?>()
    val contactPhoneUpdate = MutableLiveData<LoadState?>()
    val vehicleInfoUpdate = MutableLiveData<LoadState?>()
    val vehicleMaintainUpdate = MutableLiveData<LoadState?>()
    /**
     * This property has the same name as the unbindVehicle method, which Kotlin allows. Inside
     * that method, unbindVehicle.value refers to this property.
     */
    val unbindVehicle = MutableLiveData<LoadState?>()

    /**
     * keyword.orEmpty() sends an empty string when keyword is null, so a null search still reaches
     * the server instead of being skipped.
     */
    fun searchVehicleList(keyword: String?) = launch {
        searchVehicleList.value = LoadState.Loading
        when (val result = call { service.searchVehicles(keyword.orEmpty()) }) {
            is Result.Success -> searchVehicleList.value = LoadState.Loaded(result.data)
            is Result.Error -> searchVehicleList.value = LoadState.LoadError(result.exception)
        }
    }

    /**
     * This works like searchVehicleList but calls searchCustomers. A null keyword also becomes an
     * empty string.
     */
    fun searchPersonList(keyword: String?) = launch {
        searchPersonList.value = LoadState.Loading
        when (val result = call { service.searchCustomers(keyword.orEmpty()) }) {
            is Result.Success -> searchPersonList.value = LoadState.Loaded(result.data)
            is Result.Error -> searchPersonList.value = LoadState.LoadError(result.exception)
        }
    }

    /**
     * Both ids go through orEmpty(), so the request is sent even when one or both are null. For
     * example, calling getVehicleDetail(null, "7") requests ("", "7").
     */
    fun getVehicleDetail(vehicleId: String?, cusVclOrgId: String?) = launch {
        vehicleDetail.value = LoadState.Loading
        when (val result = call { service.getVehicleDetail(vehicleId.orEmpty(), cusVclOrgId.orEmpty()) }) {
            is Result.Success -> vehicleDetail.value = LoadState.Loaded(result.data)
            is Result.Error -> vehicleDetail.value = LoadState.LoadError(result.exception)
        }
    }

    /**
     * This overload takes one argument instead of two and looks the vehicle up by VIN. It reports
     * to refreshVehicleDetail, not vehicleDetail.
     */
    fun getVehicleDetail(vin: String?) = launch {
        refreshVehicleDetail.value = LoadState.Loading
        when (val result = call { service.getVehicleByVin(vin.orEmpty()) }) {
            is Result.Success -> refreshVehicleDetail.value = LoadState.Loaded(result.data)
            is Result.Error -> refreshVehicleDetail.value = LoadState.LoadError(result.exception)
        }
    }

    fun getPersonDetail(customerId: String?) = launch {
        personDetail.value = LoadState.Loading
        when (val result = call { service.getCustomerDetail(customerId.orEmpty()) }) {
            is Result.Success -> personDetail.value = LoadState.Loaded(result.data)
            is Result.Error -> personDetail.value = LoadState.LoadError(result.exception)
        }
    }

    /**
     * A null phone becomes an empty string before getCustomerByPhone is called.
     */
    fun getPersonDetailByPhone(phone: String?) = launch {
        personDetailByPhone.value = LoadState.Loading
        when (val result = call { service.getCustomerByPhone(phone.orEmpty()) }) {
            is Result.Success -> personDetailByPhone.value = LoadState.Loaded(result.data)
            is Result.Error -> personDetailByPhone.value = LoadState.LoadError(result.exception)
        }
    }

    fun getPersonVehicleList(customerId: String?) = launch {
        personVehicleList.value = LoadState.Loading
        when (val result = call { service.getVehiclesByCustomer(customerId.orEmpty()) }) {
            is Result.Success -> personVehicleList.value = LoadState.Loaded(result.data)
            is Result.Error -> personVehicleList.value = LoadState.LoadError(result.exception)
        }
    }

    /**
     * customerId and vin are passed on unchanged and can be null, unlike the methods that use
     * orEmpty(). How a null is sent depends on SearchInfoApi.
     */
    fun getPersonCouponList(customerId: String?, vin: String?) = launch {
        personCouponList.value = LoadState.Loading
        when (val result = call { service.getCouponList(customerId, vin) }) {
            is Result.Success -> personCouponList.value = LoadState.Loaded(result.data)
            is Result.Error -> personCouponList.value = LoadState.LoadError(result.exception)
        }
    }

    /**
     * A null customerId is passed through as is.
     */
    fun getPersonRemarkList(customerId: String?) = launch {
        personRemarkList.value = LoadState.Loading
        when (val result = call { service.getPersonRemarkList(customerId) }) {
            is Result.Success -> personRemarkList.value = LoadState.Loaded(result.data)
            is Result.Error -> personRemarkList.value = LoadState.LoadError(result.exception)
        }
    }

    /**
     * nameOrPhone and vin can be null, but project is a non-null Int and is always sent.
     */
    fun getBookingOrderList(nameOrPhone: String?, vin: String?, project: Int) = launch {
        bookingOrderList.value = LoadState.Loading
        when (val result = call { service.getBookingOrderList(nameOrPhone, vin, project) }) {
            is Result.Success -> bookingOrderList.value = LoadState.Loaded(result.data)
            is Result.Error -> bookingOrderList.value = LoadState.LoadError(result.exception)
        }
    }

    fun getVehicleRescueList(vin: String?) = launch {
        vehicleRescueList.value = LoadState.Loading
        when (val result = call {
            // The RescueListRequest is built by position. Only the second argument (vin) and the
            // last argument (5000) are set; the other four are null. Reordering the constructor's
            // parameters would silently change which field each of these values fills.
            service.listAccidentClues(
                RescueListRequest(
                    null,
                    vin,
                    null,
                    null,
                    null,
                    5000
                )
            )
        }) {
            is Result.Success -> vehicleRescueList.value = LoadState.Loaded(result.data)
            is Result.Error -> vehicleRescueList.value = LoadState.LoadError(result.exception)
        }
    }

    /**
     * The VIN is passed through orEmpty(), and the combined customer and maintenance result goes
     * to vehiclePersonAndMaintain.
     */
    fun getVehiclePersonAndMaintain(vin: String?) = launch {
        vehiclePersonAndMaintain.value = LoadState.Loading
        when (val result = call { service.getVehicleCustomerAndMaintenance(vin.orEmpty()) }) {
            is Result.Success -> vehiclePersonAndMaintain.value = LoadState.Loaded(result.data)
            is Result.Error -> vehiclePersonAndMaintain.value = LoadState.LoadError(result.exception)
        }
    }

    fun getKlcServiceList(vin: String?) = launch {
        klcServiceList.value = LoadState.Loading
        when (val result = call { service.getVehicleServices(vin.orEmpty()) }) {
            is Result.Success -> klcServiceList.value = LoadState.Loaded(result.data)
            is Result.Error -> klcServiceList.value = LoadState.LoadError(result.exception)
        }
    }

    fun getVehicleRemarkList(vin: String?) = launch {
        vehicleRemarkList.value = LoadState.Loading
        // A null vin is passed on unchanged, unlike in getKlcServiceList just above.
        when (val result = call { service.getVehicleRemarkList(vin) }) {
            is Result.Success -> vehicleRemarkList.value = LoadState.Loaded(result.data)
            is Result.Error -> vehicleRemarkList.value = LoadState.LoadError(result.exception)
        }
    }

    fun updateMileage(id: String, mileage: String) = launch {
        mileageUpdate.value = LoadState.Loading
        // The body is a new map with the single key "mileage", and id is sent separately. Both
        // arguments are non-null, so the entry is always present. For example, updateMileage("42",
        // "12000") sends id "42" with {"mileage": "12000"}.
        when (val result = call { service.updateMileage(id, hashMapOf<String, String>().apply { put("mileage", mileage) }) }) {
            is Result.Success -> mileageUpdate.value = LoadState.Loaded(result.data)
            is Result.Error -> mileageUpdate.value = LoadState.LoadError(result.exception)
        }
    }

    fun updateContactName(customerOrgId: String?, name: String?) = launch {
        contactNameUpdate.value = LoadState.Loading
        // Null arguments are left out of the map instead of being sent as empty strings.
        // updateContactName("9", null) sends {"customerOrgId": "9"}, and calling it with both
        // arguments null sends an empty map.
        when (val result = call { service.updateCustomerName(hashMapOf<String, String>().apply {
            customerOrgId?.let { put("customerOrgId", it) }
            name?.let { put("name", it) }
        }) }) {
            is Result.Success -> contactNameUpdate.value = LoadState.Loaded(result.data)
            is Result.Error -> contactNameUpdate.value = LoadState.LoadError(result.exception)
        }
    }

    /**
     * The model is forwarded unchanged, and the result goes to contactPhoneUpdate.
     */
    fun updateContactPhone(model: SearchPersonContactPhonePutModel) = launch {
        contactPhoneUpdate.value = LoadState.Loading
        when (val result = call { service.updateContacts(model) }) {
            is Result.Success -> contactPhoneUpdate.value = LoadState.Loaded(result.data)
            is Result.Error -> contactPhoneUpdate.value = LoadState.LoadError(result.exception)
        }
    }

    /**
     * The model is forwarded unchanged, and the result goes to vehicleInfoUpdate.
     */
    fun updateVehicleInfo(model: SearchVehicleInfoEditModel) = launch {
        vehicleInfoUpdate.value = LoadState.Loading
        when (val result = call { service.updateVehicleInfo(model) }) {
            is Result.Success -> vehicleInfoUpdate.value = LoadState.Loaded(result.data)
            is Result.Error -> vehicleInfoUpdate.value = LoadState.LoadError(result.exception)
        }
    }

    /**
     * vin is nullable and is passed through as is, separately from the model.
     */
    fun updateVehicleMaintainInfo(vin: String?, model: SearchVehicleMaintainPutModel) =
        launch {
            vehicleMaintainUpdate.value = LoadState.Loading
            when (val result = call {
                // vin.orEmpty() turns a null vin into an empty string before the request is sent.
                service.updateVehicleMaintenance(vin.orEmpty(), model)
            }) {
                is Result.Success -> vehicleMaintainUpdate.value = LoadState.Loaded(result.data)
                is Result.Error -> vehicleMaintainUpdate.value =
                    LoadState.LoadError(result.exception)
            }
        }

    /**
     * A null vin becomes an empty string. The outcome is written to the unbindVehicle property,
     * not returned to the caller.
     */
    fun unbindVehicle(vin: String?) = launch {
        unbindVehicle.value = LoadState.Loading
        when (val result = call { service.unbindVehicle(vin.orEmpty()) }) {
            is Result.Success -> unbindVehicle.value = LoadState.Loaded(result.data)
            is Result.Error -> unbindVehicle.value = LoadState.LoadError(result.exception)
        }
    }
}
