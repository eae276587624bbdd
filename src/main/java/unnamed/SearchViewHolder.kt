/*
 * Wires up a search bar view. The delete icon clears the query field, and text changes are
 * forwarded to the caller and toggle the delete icon. When onTextClick is set, the field stops
 * taking focus and clicks go to that callback instead.
 */
package unnamed

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.brasaza.gaia.R

class SearchViewHolder(private val searchView: View?) {
    fun bind(
        hint:String?=null,
        onTextChanged: ((text:String) -> Unit)?=null,
        onTextClick: (() -> Unit)?=null) {
        // Each listener keeps its own lastClickTime in its closure, so the delete icon and the
        // text field are throttled separately.
        searchView?.findViewById<ImageView>(R.id.ivDelete)?.apply {
            // ignore clicks within 1000 ms of the last handled one
            var lastClickTime = 0L
            setOnClickListener {
                if (System.currentTimeMillis() - lastClickTime > 1000L) {
                    lastClickTime = System.currentTimeMillis()
                    searchView?.findViewById<EditText>(R.id.etQuery)?.setText(null)
                }
            }
        }

        searchView?.findViewById<EditText>(R.id.etQuery)?.apply {
            this.hint=hint
            EditTextUtils.addTextChangedListener(this) {
                onTextChanged?.invoke(it)
                // The delete icon is shown only while the text is non-empty.
                searchView?.findViewById<ImageView>(R.id.ivDelete)?.setVisible(it.isNotEmpty())
            }

            // Passing onTextClick makes the field non-focusable so it acts as a button; with null
            // it stays a normal editable field.
            isFocusable = onTextClick == null
            setOnLongClickListener {
                onTextClick?.invoke()
                return@setOnLongClickListener true
            }
            // ignore clicks within 1000 ms of the last handled one
            var lastClickTime = 0L
            setOnClickListener {
                if (System.currentTimeMillis() - lastClickTime > 1000L) {
                    lastClickTime = System.currentTimeMillis()
                    onTextClick?.invoke()
                }
            }
        }
    }
}
