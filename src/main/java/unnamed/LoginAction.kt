package unnamed

/**
 * Each action has a fixed integer code, SCAN 0 through CANCEL_LOGIN 2.
 */
enum class LoginAction(val actionCode: Int) {
    SCAN(0),//扫一扫登录
    CONFIRM_LOGIN(1),//确认登录
    CANCEL_LOGIN(2)//取消登录
}
