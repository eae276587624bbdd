package unnamed

/**
 * 支付确认状态判断，状态码见 [ConfirmStatus]
 */
object PayConfirmStatus {
    /** Only ACK counts as confirmed; UNACK, NONE and null do not. */
    fun isConfirmed(key: String?): Boolean = key == ConfirmStatus.CONFIRM.key
}
