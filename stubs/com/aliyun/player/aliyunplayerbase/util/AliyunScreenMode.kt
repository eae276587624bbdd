// Stand-in for the Aliyun player SDK (not served by the registry): only the members the app calls.
package com.aliyun.player.aliyunplayerbase.util

enum class AliyunScreenMode { Full }
