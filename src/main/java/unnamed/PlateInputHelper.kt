package unnamed

import android.text.InputFilter
import android.widget.EditText

/**
 * The part of a plate after its province prefix: letters and digits only, upper-cased as typed, at
 * most 6 characters (5 for a normal plate, 6 for a new-energy one).
 */
object PlateInputHelper {
    fun setup(editText: EditText) {
        editText.filters = arrayOf(
            InputFilter { source, start, end, _, _, _ ->
                val kept = source.subSequence(start, end).filter { it.isLetterOrDigit() && it.code < 128 }.toString().uppercase()
                if (kept.length == end - start && kept == source.subSequence(start, end).toString()) null else kept
            },
            InputFilter.LengthFilter(6)
        )
    }
}
