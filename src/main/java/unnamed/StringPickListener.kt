/*
 * Adapts an (index, text) lambda to ListWheelDialog.OnPickListener and forwards the picked
 * position and item unchanged.
 */
package unnamed

class StringPickListener(
    private val onSelected: (index: Int, text: String) -> Unit
) : ListWheelDialog.OnPickListener() {
    override fun onPicked(position: Int, item: String) {
        onSelected(position, item)
    }
}
