/*
 * Runs four maintenance requests against MaintainApi, each in its own coroutine with its own
 * LiveData for the screen to observe. Each method sets its state to Loading, runs the request
 * inside BaseViewModel's call block, then posts Loaded with the result or LoadError with the
 * failure. The four states are separate, so one request's progress never overwrites another's.
 * Each method returns its Job so the caller can cancel the request.
 */
package com.brasaza.gaia.maintain.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.LoadState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import com.brasaza.gaia.core.net.onSuccess
import com.brasaza.gaia.core.net.onError
import com.brasaza.gaia.core.net.onFailure
import unnamed.MaintainApi

class MaintainOperateVM(private val service: MaintainApi) : BaseViewModel() {

    val nextMaintainState = MutableLiveData<LoadState>()
    val updateState = MutableLiveData<LoadState>()
    val delayState = MutableLiveData<LoadState>()
    val createState = MutableLiveData<LoadState>()

    fun getNextMaintainData(id: String): Job {
        return launch {
            // Loading is posted before the request starts so observers can show progress; the
            // onSuccess or onFailure branch then replaces it.
            nextMaintainState.value = LoadState.Loading
            call {
                return@call service.getNextMaintain(id)
            }.onSuccess {
                nextMaintainState.value = LoadState.Loaded(it)
            }.onFailure {
                nextMaintainState.value = LoadState.LoadError(it)
            }
        }
    }

    fun updateNextMaintainData(id: String, mileage: String, time: String): Job {
        return launch {
            updateState.value = LoadState.Loading
            call {
                return@call service.updateNextMaintain(id,
                    HashMap<String, String>().also {
                        it["nextMaintenanceMileage"] = mileage
                        it["nextMaintenanceDate"] = time
                    })
            }.onSuccess {
                updateState.value = LoadState.Loaded(it)
            }.onFailure {
                updateState.value = LoadState.LoadError(it)
            }
        }
    }

    fun delayHandleMaintain(id: String, time: String): Job {
        return launch {
            delayState.value = LoadState.Loading
            call {
                return@call service.delayMaintain(id,
                    HashMap<String, String>().also {
                        // Only the delay time goes in the body; the id travels as its own
                        // argument.
                        it["delayHandleTime"] = time
                    })
            }.onSuccess {
                delayState.value = LoadState.Loaded(it)
            }.onFailure {
                delayState.value = LoadState.LoadError(it)
            }
        }
    }

    fun createMaintain(id: String, map: HashMap<String, Any>): Job {
        return launch {
            createState.value = LoadState.Loading
            call {
                // The caller's map goes straight to acceptMaintain, and this method adds no keys
                // of its own.
                return@call service.acceptMaintain(id, map)
            }.onSuccess {
                createState.value = LoadState.Loaded(it)
            }.onFailure {
                createState.value = LoadState.LoadError(it)
            }
        }
    }
}
