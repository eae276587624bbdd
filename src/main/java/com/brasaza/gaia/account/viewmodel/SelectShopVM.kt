/*
 * Loads the orgs a user can pick as their shop, then submits the chosen one, reporting progress
 * through LiveData states. loadShops asks for corporation or store orgs according to the login org
 * type. It puts the result under a synthetic "root" node, flattens the tree breadth-first, keeps
 * orgs of the matching type and marks the last-login org as checked. submitOrg sends the chosen
 * org, then refetches user info into UserSession. flattenOrgTree reuses two member lists, so each
 * call overwrites the list an earlier call returned.
 */
package com.brasaza.gaia.account.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.account.model.UserOrg
import com.brasaza.gaia.account.model.UserOrgType
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.GaiaException
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.Result
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.LinkedList
import unnamed.AccountApi
import unnamed.StringUtils
import unnamed.UserSession
import unnamed.AppHelper.checkNullData

class SelectShopVM(private val service: AccountApi) : BaseViewModel() {

    /**
     * Emits Loading first, then one LoadError or Loaded; a blank session user id fails before any
     * network call.
     */
    fun loadShops(): Job = launch {
        shopsState.value = LoadState.Loading
        val userId = UserSession.userId
        if (userId.isNullOrBlank()) {
            shopsState.value = LoadState.LoadError(StringUtils.toGaiaException("用户名为空"))
        } else {
            val resp = call {
                if (UserOrgType.isCorporation(UserSession.loginUserOrgType))
                    service.getUserOrgs(UserOrgType.CORPORATION.key)
                else service.getUserOrgs(UserOrgType.STORE.key)
            }
            try {
                when (resp) {
                    is Result.Error -> shopsState.value = LoadState.LoadError(resp.exception)
                    is Result.Success -> {
                        val orgs = resp.data as ArrayList<UserOrg>
                        // Wrapping the returned top-level orgs under one node lets flattenOrgTree
                        // walk them as a single tree; the filter below drops that node again by
                        // its "root" id.
                        val org = UserOrg(childs = orgs, id = "root")
                        val items = flattenOrgTree(org)
                        val type = UserSession.loginUserOrgType
                        // For corporation logins, any org whose tags count as corporation is kept;
                        // otherwise tags must equal the login type exactly.
                        shopsState.value = LoadState.Loaded(items.filter {
                            if (UserOrgType.isCorporation(type))
                                UserOrgType.isCorporation(it.tags) && it.id != "root"
                            else it.tags == type && it.id != "root"
                        }.map {
                            // Sets checked on the same org objects that are passed to Loaded, so
                            // the flag is changed in place.
                            UserSession.userInfo?.lastLoginOrgId.let { orgId ->
                                if (it.id == orgId) it.checked = true
                            }
                            it
                        })
                    }
                }
            } catch (e: GaiaException) {
                shopsState.value = LoadState.LoadError(e)
            }

        }
    }

    val shopsState = MutableLiveData<LoadState>()
    /**
     * Holds one list per breadth-first level; it is cleared and rebuilt on every non-null call.
     */
    private val orgLevels = ArrayList<List<UserOrg>>()
    /**
     * Returned directly to callers, so the next call clears and refills the very list they hold.
     */
    private val flatOrgs = ArrayList<UserOrg>()

    // Breadth-first walk of the org tree, collected level by level
    fun flattenOrgTree(org: UserOrg?): List<UserOrg> {
        // A null root returns the previous result unchanged, without clearing it.
        if (null == org) return flatOrgs
        orgLevels.clear()
        flatOrgs.clear()
        val queue = LinkedList<UserOrg>()
        queue.offer(org)
        while (!queue.isEmpty()) {
            val levelOrgs = ArrayList<UserOrg>()
            // The range end is read from queue.size once, so children offered inside this loop
            // wait for the next level: a root with children A and B yields [root], then [A, B].
            for (i in 0 until queue.size) {
                val org = queue.poll()!!
                levelOrgs.add(org)
                org.childs?.forEach {
                    queue.offer(it)
                }
            }
            orgLevels.add(levelOrgs)
        }
        // Concatenating the levels in order gives breadth-first order, each parent level before
        // its children.
        orgLevels.forEach {
            flatOrgs.addAll(it)
        }
        return flatOrgs
    }

    val submitState = MutableLiveData<LoadState>()
    /**
     * The single flag of submitOrg picks which of the two states gets its updates, so two screens
     * can observe separately.
     */
    val altSubmitState = MutableLiveData<LoadState>()

    /**
     * A null or blank orgId emits nothing at all.
     */
    fun submitOrg(orgId: String?, single: Boolean = false): Job = launch {
        if (!orgId.isNullOrBlank()) {
            if (single) {
                submitState.value = LoadState.Loading
            } else {
                altSubmitState.value = LoadState.Loading
            }
            val userId = UserSession.userId
            if (userId.isNullOrBlank()) {
                if (single) {
                    submitState.value = LoadState.LoadError(StringUtils.toGaiaException("用户名为空"))
                } else {
                    altSubmitState.value = LoadState.LoadError(StringUtils.toGaiaException("用户名为空"))
                }
            } else {
                val resp = call<UserResp?> {
                    service.checkOrg(HashMap<String, String>().apply {
                        put("orgId", orgId)
                        // Mode "3" is sent for corporation logins, "1" for all others.
                        put(
                            "mode",
                            if (UserOrgType.isCorporation(UserSession.loginUserOrgType)) "3" else "1"
                        )
                    })
                }
                try {
                    when (resp) {
                        is Result.Error -> if (single) {
                            submitState.value = LoadState.LoadError(resp.exception)
                        } else {
                            altSubmitState.value = LoadState.LoadError(resp.exception)
                        }
                        is Result.Success -> {
                            // After checkOrg succeeds, user info is refetched and stored in the
                            // session before Loaded(orgId) is posted, so observers see the updated
                            // session.
                            val u = if (UserOrgType.isCorporation(UserSession.loginUserOrgType)) {
                                service.getUserInfo(UserOrgType.CORPORATION.key)
                            } else {
                                service.getUserInfo(UserOrgType.STORE.key)
                            }
                            u.checkNullData {
                                it.data?.id.isNullOrBlank()
                            }
                            UserSession.userInfo = u.data
                            if (single) {
                                submitState.value = LoadState.Loaded(orgId)
                            } else {
                                altSubmitState.value = LoadState.Loaded(orgId)
                            }
                        }
                    }
                } catch (t: Throwable) {
                    // Any throwable from the success branch becomes a LoadError carrying its
                    // message, or an empty one if it has none.
                    if (single) {
                        submitState.value = LoadState.LoadError(StringUtils.toGaiaException(t.message.orEmpty()))
                    } else {
                        altSubmitState.value =
                            LoadState.LoadError(StringUtils.toGaiaException(t.message.orEmpty()))
                    }
                }
            }
        }
    }
}
