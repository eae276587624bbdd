package com.brasaza.gaia.account.viewmodel

import androidx.annotation.Keep

/**
 * Body of the check-org answer. Nothing in it is read: after a successful switch the user info is
 * fetched again.
 */
@Keep
class UserResp
