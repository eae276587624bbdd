/*
 * Shows an update prompt: create fills a Builder, then showWithTag registers a tagged priority
 * with DialogManger and calls show only if pushTag accepts it, which runs onCreate to bind the
 * layout. Click handlers are read at click time, so withPositiveClick and withNegativeClick can be
 * chained after create. Dismissal runs the dismiss callback, clears both click handlers and
 * removes the tag.
 */
package unnamed

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import com.brasaza.gaia.R
import com.brasaza.gaia.core.manager.DialogManger
import unnamed.StringUtils.prefixIfPresent
import kotlinx.android.synthetic.main.view_update_dialog.view.*
import java.util.UUID

@SuppressLint("ResourceType")
class UpdateDialog(context: Context, private val builder: Builder) :
    Dialog(context, R.style.Dialog_Default) {

    private var showCallback: (() -> Unit)? = null
    private var dismissCallback: (() -> Unit)? = null

    fun withShowCallback(onShow: () -> Unit) {
        showCallback = onShow
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = LayoutInflater.from(context).inflate(R.layout.view_update_dialog, null, false)
        window?.setContentView(view)
        val params = window?.attributes
        // The width is 300 dp in pixels, e.g. 825 px at density 2.75.
        params?.width = (300 * context.resources.displayMetrics.density).toInt()
        params?.let { window?.attributes = it }
        setCancelable(!builder.forceUpdate)
        setCanceledOnTouchOutside(false)

        view.tv_title.text = builder.title
        view.tv_version.text =
            builder.version.toString()
                .prefixIfPresent("v")
        view.tv_message.text = builder.message

        // invoke returns Unit, so a set handler suppresses dismiss and must close the dialog
        // itself; with no handler, the click just dismisses.
        view.tv_position.singleClick { positiveClick?.invoke(this)?.let { } ?: dismiss() }

        view.tv_cancel.visibility = if (builder.forceUpdate) View.GONE else View.VISIBLE

        view.tv_cancel.singleClick { negativeClick?.invoke(this)?.let { } ?: dismiss() }

        setOnDismissListener {
            dismissCallback?.invoke()
            dismissCallback = null

            positiveClick = null
            negativeClick = null
            // The listener removes itself, so this cleanup runs once.
            setOnDismissListener(null)
            DialogManger.removeTag(tag)
        }
        setOnShowListener {
            showCallback?.invoke()
            showCallback = null
            setOnShowListener(null)
        }
    }

    /**
     * Stays null until showWithTag sets it; dismissal passes it to removeTag.
     */
    private var tag: DialogManger.DialogTag? = null
    fun showWithTag() = apply {
        tag = DialogManger.DialogTag(
            DialogManger.Priority.UPDATE_PRIORITY,
            UUID.randomUUID().toString()
        )
        // When pushTag returns false the dialog is not shown, onCreate does not run, and the tag
        // stays set.
        if (DialogManger.pushTag(tag!!)) {
            show()
        }
    }

    private var positiveClick: ((UpdateDialog) -> Unit)? = null
    private var negativeClick: ((UpdateDialog) -> Unit)? = null
    fun withNegativeClick(negativeClick: (UpdateDialog) -> Unit): UpdateDialog {
        this.negativeClick = negativeClick
        return this
    }

    fun withPositiveClick(positiveClick: (UpdateDialog) -> Unit): UpdateDialog {
        this.positiveClick = positiveClick
        return this
    }

    class Builder {
        var title: CharSequence = ""
        var version: CharSequence = ""
        var message: CharSequence = ""
        // true makes the dialog non-cancelable and hides the cancel button
        var forceUpdate: Boolean = false
    }

    companion object {
        /**
         * Returns the dialog from showWithTag, whether or not it was shown.
         */
        inline fun create(context: Context, builder: Builder.() -> Unit) =
            UpdateDialog(context, Builder().apply(builder)).showWithTag()
    }
}
