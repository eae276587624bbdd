/*
 * Subclasses the JPush library's JCommonService with an empty body.
 */
package com.brasaza.gaia.core.msg

import cn.jpush.android.service.JCommonService

class NoUseJpushService : JCommonService()
