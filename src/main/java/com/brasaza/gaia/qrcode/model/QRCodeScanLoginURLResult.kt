package com.brasaza.gaia.qrcode.model

import androidx.annotation.Keep

/**
 * Answer for a scanned login URL; token identifies the login to confirm or cancel.
 */
@Keep
data class QRCodeScanLoginURLResult(val token: String? = null)
