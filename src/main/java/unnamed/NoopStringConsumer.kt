/*
 * Provides an Album Action<String> singleton whose onAction does nothing with the string it
 * receives.
 */
package unnamed

import com.yanzhenjie.album.Action

object NoopStringConsumer : Action<String> {
    override fun onAction(it: String) = Unit
}
