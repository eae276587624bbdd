/*
 * Helpers for text fields. Lambda-based watchers report the full current text on every change.
 * Further helpers move the cursor to the end and handle the IME search action. For search, one
 * variant requires non-blank text and the other fires on any search; when a handler does not fire,
 * the keyboard is hidden through KeyboardUtils after 1 ms and false lets default handling
 * continue.
 */
package unnamed

import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

object EditTextUtils {
    /**
     * The watcher is returned so callers can later pass it to removeTextChangedListener; the
     * lambda receives the text as it stands after the change.
     */
    fun EditText.addTextChangedListener(textChanged: (String) -> Unit): TextWatcher {
        val watcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                textChanged(s.toString())
            }

        }
        // Resolves to the platform member that takes a TextWatcher, because member functions win
        // over extensions in Kotlin, so this does not recurse.
        addTextChangedListener(watcher)
        return watcher
    }

    fun TextView.addTextChangedListener(textChanged: (String) -> Unit): TextWatcher {
        val watcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                textChanged(s.toString())
            }

        }
        addTextChangedListener(watcher)
        return watcher
    }

    /**
     * 调整光标到editText的最尾部
     */
    fun EditText.moveCursorToEnd() {
        text?.let {
            // Empty text returns early; otherwise the cursor goes after the last character, for
            // example to position 3 for "abc".
            if (it.isEmpty()) return
            setSelection(it.length)
        }
    }

    fun EditText.setKeyboardSearch(onSearch: () -> Unit) {
        setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH && text.isNotBlank()) {
                onSearch.invoke()
                true
            } else {
                KeyboardUtils.hideKeyboardWithDelay(this, 1L)
                false
            }
        }
    }

    fun EditText.setKeyboardNullSearch(onSearch: () -> Unit) {
        setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                onSearch.invoke()
                true
            } else {
                KeyboardUtils.hideKeyboardWithDelay(this, 1L)
                false
            }
        }
    }

    // Facades for callers that pass the receiver as the first argument.
    @JvmName("addTextChangedListenerOf")
    fun addTextChangedListener(editText: EditText, textChanged: (String) -> Unit) =
        editText.addTextChangedListener(textChanged)

    @JvmName("moveCursorToEndOf")
    fun moveCursorToEnd(editText: EditText) = editText.moveCursorToEnd()

    @JvmName("setKeyboardSearchOf")
    fun setKeyboardSearch(editText: EditText, onSearch: () -> Unit) = editText.setKeyboardSearch(onSearch)

    @JvmName("setKeyboardNullSearchOf")
    fun setKeyboardNullSearch(editText: EditText, onSearch: () -> Unit) = editText.setKeyboardNullSearch(onSearch)
}
