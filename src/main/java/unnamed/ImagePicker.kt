package unnamed

/**
 * Preview of the certificate images (max = index to open, selected = image URLs), see
 * [ImagePreviewer].
 */
object ImagePicker {
    fun instance(): ImagePreviewer.Builder = ImagePreviewer.getInstance()
}
