/*
 * Configures and installs a process-wide uncaught-exception handler. The Builder collects the
 * flags and target screens, and build() creates the configuration and, when enabled, installs the
 * handler at once. That handler optionally logs, opens the error or restart screen in a fresh task
 * and kills the process. Whenever it cannot show a screen, it falls back to the handler installed
 * before it.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Process
import android.util.Log

/**
 * 全局异常处理：未捕获的异常发生时打开错误页（没有错误页时打开重启页），然后结束进程。
 *
 * option1: handler on / off; option4: log the exception. option2, option3 and option5 are kept
 * with the configuration only (the app's error page shows no details and always offers restart).
 */
class CrashHandlerConfig private constructor(
    val enabled: Boolean,
    val option2: Boolean,
    val option3: Boolean,
    val logError: Boolean,
    val option5: Boolean,
    val restartActivity: Class<out Activity>?,
    val errorActivity: Class<out Activity>?
) {

    /**
     * Reached through newBuilder; every option defaults to on except option2.
     */
    class Builder internal constructor() {
        private var option1 = true
        private var option2 = false
        private var option3 = true
        private var option4 = true
        private var option5 = true
        private var restartActivity: Class<out Activity>? = null
        private var errorActivity: Class<out Activity>? = null

        fun setOption1(value: Boolean): Builder = apply { option1 = value }
        fun setOption2(value: Boolean): Builder = apply { option2 = value }
        fun setOption3(value: Boolean): Builder = apply { option3 = value }
        fun setOption4(value: Boolean): Builder = apply { option4 = value }
        fun setOption5(value: Boolean): Builder = apply { option5 = value }
        fun setRestartActivity(activity: Class<out Activity>): Builder = apply { restartActivity = activity }
        fun setErrorActivity(activity: Class<out Activity>): Builder = apply { errorActivity = activity }

        /** Builds the configuration and installs the handler when option1 is on. */
        fun build(): CrashHandlerConfig {
            // Positional: option1 becomes enabled and option4 becomes logError.
            val config = CrashHandlerConfig(
                option1, option2, option3, option4, option5, restartActivity, errorActivity
            )
            // Each enabled build installs another handler that wraps the one installed before it.
            if (config.enabled) config.install()
            return config
        }
    }

    private fun install() {
        // Saved before replacing it, so failures can still reach the earlier handler.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            if (logError) Log.e(TAG, "Uncaught exception in ${thread.name}", error)
            val context: Context? = AppContextHolder.getAppContext()
            // errorActivity wins when both are set.
            val target = errorActivity ?: restartActivity
            if (context == null || target == null) {
                // Nothing to show: leave it to the system handler.
                previous?.uncaughtException(thread, error)
                return@setDefaultUncaughtExceptionHandler
            }
            try {
                // NEW_TASK is required when starting from an application context, and CLEAR_TASK
                // clears the task the screen is placed in before it starts.
                context.startActivity(
                    Intent(context, target).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    )
                )
            } catch (e: Throwable) {
                // If even the screen cannot start, the earlier handler decides, as if nothing had
                // been installed.
                previous?.uncaughtException(thread, error)
                return@setDefaultUncaughtExceptionHandler
            }
            // The error screen runs in a new task; this process ends at once.
            Process.killProcess(Process.myPid())
        }
    }

    companion object {
        private const val TAG = "CrashHandler"

        fun newBuilder(): Builder = Builder()
    }
}
