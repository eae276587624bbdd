/*
 * Carries a failed GaiaResponse. Codes 10005 and 10109 use the server msg as the message; other
 * codes fall back to a network-error string when msg is empty.
 */
package com.brasaza.gaia.core.net

import androidx.annotation.Keep
import com.brasaza.gaia.R
import unnamed.AppHelper

@Keep
class GaiaException(val response: GaiaResponse<*>) : RuntimeException(if (response.code == 10005 || response.code == 10109) response.msg else if (response.msg.isNullOrEmpty()) AppHelper.context?.getString(R.string.error_not_network) else response.msg)
