/*
 * Password-reset view model reusing everything from AccountCommonVM unchanged.
 */
package com.brasaza.gaia.account.viewmodel

import unnamed.AccountApi

class SetNewPwdVM(service: AccountApi) : AccountCommonVM(service)
