package com.brasaza.gaia.qrcode.model

import androidx.annotation.Keep

/**
 * Body of a scan-login operation: the scanned login code and the LoginAction actionCode.
 */
@Keep
data class QRCodeScanLoginInfo(val code: String?, val action: Int?)
