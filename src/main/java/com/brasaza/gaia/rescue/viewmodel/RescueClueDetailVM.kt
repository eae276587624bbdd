/*
 * Drives a rescue-clue detail screen. Each action method launches one request on the injected
 * RescueApi and reports its progress through its own LoadState LiveData, which the screen can
 * observe. The steps follow one pattern: publish Loading, run the service call inside call, then
 * publish Loaded with the result or LoadError with the exception. Each kind of request writes only
 * its own state object, so one action's status never overwrites another's. The warning-type state
 * is reached only through getWarningState.
 */
package com.brasaza.gaia.rescue.viewmodel

import com.brasaza.gaia.core.net.onSuccess
import com.brasaza.gaia.core.net.onError
import androidx.annotation.Keep

import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.model.ClueRemark
import com.brasaza.gaia.core.model.PageList
import com.brasaza.gaia.core.net.GaiaResponse
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.rescue.model.ChangeWarningTypeModel
import com.brasaza.gaia.rescue.model.RescueAssignee
import com.brasaza.gaia.rescue.model.RescueClueDetail

import unnamed.AppHelper
import androidx.lifecycle.MutableLiveData
import unnamed.RescueApi
import kotlinx.coroutines.launch

class RescueClueDetailVM(private val service: RescueApi) :
    BaseViewModel() {

    /**
     * Pairs the clue detail with a page of remarks; getRescueDetail fills only detailData and
     * leaves remark null.
     */
    @Keep
    data class ClueDetailDataWrapper(
        var detailData: RescueClueDetail? = null,
        var remark: PageList<ClueRemark>? = null
    )

    val detailState = MutableLiveData<LoadState>()
    val payState = MutableLiveData<LoadState>()
    private val assignState = MutableLiveData<LoadState>()
    private val auxState = MutableLiveData<LoadState>()
    // Created on first access to the warning-type state
    private val warningLazy = lazy { MutableLiveData<LoadState>() }

    val notBackState = MutableLiveData<LoadState>()

    val followState = MutableLiveData<LoadState>()

    val notArriveState = MutableLiveData<LoadState>()

    val assigneeListState = MutableLiveData<LoadState>()
    val assigneeState = MutableLiveData<LoadState>()

    /**
     * Reading warningLazy.value here creates the LiveData on first use, so observers and
     * changeWarningType share one instance.
     */
    fun getWarningState(): MutableLiveData<LoadState> {
        return warningLazy.value
    }

    fun getRescueDetail(clueId: String?) = launch {
        call {
            // The null check runs before Loading is published, so a null id never moves
            // detailState into Loading.
            if (clueId == null) throw AppHelper.nullDataError
            detailState.value = LoadState.Loading
            // If unwrap yields null, nullDataError is thrown, so a wrapper without detail data is
            // never built.
            val detailData = service.getRescueClueDetail(clueId).unwrap()
                ?: throw AppHelper.nullDataError

            // The detail is wrapped again in a GaiaResponse with code 0, so the value reaching
            // onSuccess is the wrapper rather than the bare detail.
            GaiaResponse(0, ClueDetailDataWrapper(detailData, null))
        }
            .onSuccess { result ->
                detailState.value = LoadState.Loaded(result)
            }.onError { exception ->
                detailState.value = LoadState.LoadError(exception)
            }
    }

    fun payConfirm(clueId: String?) = launch {
        call {
            payState.value = LoadState.Loading
            // Here a null clueId fails through the non-null assertion, after payState has already
            // been set to Loading.
            service.confirmPayment(clueId!!)
        }
            .onSuccess { result ->
                payState.value = LoadState.Loaded(result)
            }.onError { exception ->
                payState.value = LoadState.LoadError(exception)
            }
    }

    fun changeWarningType(
        clueId: String,
        changeModel: ChangeWarningTypeModel
    ) = launch {
        call {
            getWarningState().value = LoadState.Loading
            service.updateAlarmType(clueId, changeModel)
        }
            .onSuccess {
                // Loaded carries no payload, so observers learn only that the update finished, not
                // what the server returned.
                getWarningState().value = LoadState.Loaded()
            }
            .onError {
                getWarningState().value = LoadState.LoadError(it)
            }
    }

    fun notBackShop(clueId: String?, para: java.util.HashMap<String, String>) = launch {
        call {
            // Loading is published before the null check, so a null id still sets Loading first;
            // rescueFollow, rescueNotArrive and updateRescueAssigneeList use the same order.
            notBackState.value = LoadState.Loading
            if (clueId == null) throw AppHelper.nullDataError

            service.markNotBack(clueId, para)
        }
            .onSuccess {
                notBackState.value = LoadState.Loaded(it)
            }
            .onError {
                notBackState.value = LoadState.LoadError(it)
            }
    }

    fun rescueFollow(clueId: String?, para: java.util.HashMap<String, String>) = launch {
        call {
            followState.value = LoadState.Loading
            if (clueId == null) throw AppHelper.nullDataError
            service.updateFollow(clueId, para)
        }
            .onSuccess {
                followState.value = LoadState.Loaded(it)
            }
            .onError {
                followState.value = LoadState.LoadError(it)
            }
    }

    fun rescueNotArrive(clueId: String?, para: java.util.HashMap<String, String>) = launch {
        call {
            notArriveState.value = LoadState.Loading
            if (clueId == null) throw AppHelper.nullDataError
            service.markNotArrived(clueId, para)
        }
            .onSuccess {
                notArriveState.value = LoadState.Loaded(it)
            }
            .onError {
                notArriveState.value = LoadState.LoadError(it)
            }
    }

    fun getRescueAssigneeList() = launch {
        // Loading is set outside the call block, directly in the launched coroutine; the request
        // takes no id, so there is nothing to check first.
        assigneeListState.value = LoadState.Loading
        call { service.getAssignees() }
            .onSuccess {
                assigneeListState.value = LoadState.Loaded(it)
            }
            .onError {
                assigneeListState.value = LoadState.LoadError(it)
            }
    }

    fun updateRescueAssigneeList(clueId: String?, assignee: RescueAssignee) = launch {
        call {
            assigneeState.value = LoadState.Loading
            if (clueId == null) throw AppHelper.nullDataError
            // assigneeState tracks only this assignment, kept apart from assigneeListState, which
            // holds the fetched list of candidates.
            service.assignRescue(clueId, assignee)
        }.onSuccess {
            assigneeState.value = LoadState.Loaded(it)
        }.onError {
            assigneeState.value = LoadState.LoadError(it)
        }
    }
}
