package unnamed

import android.content.Context
import com.brasaza.gaia.core.net.LoadState

/**
 * Facade over the top-level showLoadErrorDialog (LoadErrorDialogs.kt) for callers that pass the
 * context first.
 */
object LoadErrorHandler {
    fun showLoadErrorDialog(context: Context, error: LoadState.LoadError) =
        unnamed.showLoadErrorDialog(error, context, null)
}
