package com.brasaza.gaia.core.net

/**
 * 服务器返回的code
 */
object ServerCodes {

    /**
     * This code, together with 601, triggers the forced logout in GaiaResponse.unwrap.
     */
    const val TOKEN_EXPIRED = 401

    const val SUCCESS = 0     //通用成功码


    //无权限查看(注意模块)
    const val NO_PERMISSION = 10005
    const val NO_FUN_PERMISSION = 10002

    //维修单 验单失败
    const val REPAIR_CHECK_FAILED = 16302
    //无 微信号
    const val NO_BIND_WX = 10109
}
