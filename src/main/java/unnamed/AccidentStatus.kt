/*
 * Pairs each accident status with a numeric code and a display label, and maps a label back to its
 * status. The codes run 0, 1, 2, 4.
 */
package unnamed

enum class AccidentStatus(val code: Int) {
    Confirm(0),
    Analysis(1),
    Safe(2),
    TakeCare(4);

    val label: String
        get() = when (this) {
            Confirm -> "确认事故"
            Analysis -> "疑似事故"
            Safe -> "核实安全"
            TakeCare -> "建议关怀"
        }

    companion object {
        /**
         * Only exact label text matches, and the numeric code is never checked. Null or unknown
         * text returns null.
         */
        fun fromLabel(label: String?): AccidentStatus? =
            when (label) {
                Confirm.label -> Confirm
                Analysis.label -> Analysis
                Safe.label -> Safe
                TakeCare.label -> TakeCare
                else -> null
            }
    }
}
