/*
 * Gives view models a coroutine scope on the main dispatcher whose job is cancelled when the view
 * model is cleared. It also turns suspending calls that return GaiaResponse into Result values.
 * call runs the optional before hook, awaits block, then unwraps the response. Any thrown
 * exception except cancellation becomes Result.Error.
 */
package com.brasaza.gaia.core.arch

import androidx.lifecycle.ViewModel
import com.brasaza.gaia.core.net.GaiaException
import com.brasaza.gaia.core.net.GaiaResponse
import com.brasaza.gaia.core.net.Result
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketException
import java.net.UnknownHostException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import unnamed.StringUtils
import retrofit2.HttpException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CancellationException

/**
 * 所有 ViewModel 继承此基类
 *
 * - 内置 CoroutineScope（onCleared 时自动取消）
 * - [call]：统一 try-catch，将异常转换为 Result.Error
 */
abstract class BaseViewModel : ViewModel(), CoroutineScope {

    /**
     * A single Job is the parent of every coroutine launched from this scope, so cancelling it
     * stops them all together.
     */
    private val scope = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + scope

    override fun onCleared() {
        // Cancelling here stops pending work once the view model is no longer used.
        scope.cancel()
        super.onCleared()
    }

    companion object

    /** Exception for a failed check, with code 1001 and msg as its message. */
    fun gaiaException(msg: String) = StringUtils.toGaiaException(msg)

    /**
     * 挂起调用：
     *
     * - `before` 在 try 内执行
     * - `unwrapFlag` 透传给 GaiaResponse.unwrap
     * - 网络类异常转为 code 1003 的 GaiaException，GaiaException 原样返回，
     *   其他异常转为 code 1001 的 GaiaException
     */
    suspend fun <T> call(
        before: (() -> Unit)? = null,
        unwrapFlag: Boolean = false,
        block: suspend () -> GaiaResponse<T>
    ): Result<T> = try {
        // Because this runs inside try, its exceptions also end up as Result.Error.
        before?.invoke()
        val r = block()
        Result.Success(r.unwrap(unwrapFlag))
    } catch (t: Throwable) {
        // Cancellation is rethrown so that clearing the view model still stops the coroutine
        // instead of yielding an Error result.
        when (t) {
            is CancellationException -> throw t
            is UnknownHostException, is SocketException, is InterruptedIOException,
            is ConnectException, is HttpException ->
                Result.Error(
                    GaiaException(
                        GaiaResponse(
                            code = 1003,
                            data = null,
                            msg = "网络开小差了，请检查你的网络是否连接"
                        )
                    )
                )
            is GaiaException -> Result.Error(t)
            else -> Result.Error(
                GaiaException(
                    GaiaResponse(
                        code = 1001,
                        data = null,
                        msg = t.message
                    )
                )
            )
        }
    }
}
