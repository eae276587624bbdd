package com.brasaza.gaia.account.viewmodel

/**
 * Adds nothing of its own; all behaviour comes from AccountCommonVM.
 */
class SetNewPwdVM(service: AccountApi) : AccountCommonVM(service)
