/*
 * Loads schedules for the appointment screens. Each fetch runs in a coroutine and sets its
 * LiveData to Loading in the first block passed to call. It then asks the service and posts Loaded
 * with the result or LoadError with the failure. Month and day requests write separate LiveData,
 * so neither state overwrites the other.
 */
package com.brasaza.gaia.appointment.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.onFailure
import com.brasaza.gaia.core.net.onSuccess
import kotlinx.coroutines.launch
import unnamed.AppointmentApi

/**
 * @FileName
 *      ScheduleVM
 * @Description
 *      日程ViewModel
 */
class ScheduleVM constructor(private val service: AppointmentApi) : BaseViewModel() {

    val dayState = MutableLiveData<LoadState>()
    val monthState = MutableLiveData<LoadState>()

    /**
     * 获取一个月日程
     */
    fun getMonthSchedule(currentYear: String, currentMonth: String) = launch {
        call({
            monthState.value = LoadState.Loading
        }) {
            service.getMonthSchedules(currentYear, currentMonth)
        }.onSuccess {
            monthState.value = LoadState.Loaded(it)
        }.onFailure {
            monthState.value = LoadState.LoadError(it)
        }
    }

    /**
     * 获取单天日程
     */
    fun getDaySchedule(currentDate: String) = launch {
        call({
            dayState.value = LoadState.Loading
        }) {
            service.getScheduleDetail(currentDate)
        }.onSuccess {
            dayState.value = LoadState.Loaded(it)
        }.onFailure {
            dayState.value = LoadState.LoadError(it)
        }
    }
}
