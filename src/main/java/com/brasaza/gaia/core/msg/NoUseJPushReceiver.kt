/*
 * Subclasses the JPush library's JPushMessageReceiver without overriding anything.
 */
package com.brasaza.gaia.core.msg

import cn.jpush.android.service.JPushMessageReceiver

class NoUseJPushReceiver : JPushMessageReceiver()
