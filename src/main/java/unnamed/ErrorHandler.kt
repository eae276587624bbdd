/*
 * Turns a throwable into user feedback: GaiaException codes 10009, 10010, 10012 and 10018 get an
 * alert dialog, 10217 gets a store-switch dialog that can also log out, and anything else becomes
 * a toast. Dialog tasks run on a fresh thread that waits briefly and then posts to the main
 * looper.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import com.brasaza.gaia.core.net.GaiaException
import kotlin.concurrent.thread
import unnamed.StringUtils.valueOrFallback

object ErrorHandler {
    fun handleError(error: Throwable?, forceLogout: Boolean = false) {
        // A null error returns without any feedback.
        error?.run {
            when (error) {
                is GaiaException -> {
                    when (error.response.code) {
                        10009, 10010, 10012, 10018 -> {
                            // Each matching error spawns its own thread, so a burst of such errors
                            // opens one dialog per error.
                            thread(
                                block = ErrorDialogTask(
                                    Handler(Looper.getMainLooper()),
                                    valueOrFallback(error.message, "无法登录"),
                                    error
                                )
                            )
                        }
                        10217 -> {
                            thread(
                                block = StoreSwitchDialogTask(
                                    Handler(Looper.getMainLooper()),
                                    valueOrFallback(error.message, "切店异常"),
                                    forceLogout,
                                    error
                                )
                            )
                        }
                        else -> ToastHelper.show(valueOrFallback(error.message, "网络异常"))
                    }
                }
                else -> ToastHelper.show(valueOrFallback(error.message, "网络异常"))
            }
        }
    }
}
