// Stand-in for the Aliyun player SDK (not served by the registry; a video player): only the members the app calls.
package com.aliyun.player

import com.aliyun.player.bean.ErrorInfo

interface IPlayer {
    interface OnCompletionListener {
        fun onCompletion()
    }

    fun interface OnErrorListener {
        fun onError(errorInfo: ErrorInfo)
    }
}
