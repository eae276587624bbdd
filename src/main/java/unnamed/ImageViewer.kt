package unnamed

/**
 * Image preview under another name, see [ImagePreviewer].
 */
object ImageViewer {
    fun instance(): ImagePreviewer.Builder = ImagePreviewer.getInstance()

    fun builder(): ImagePreviewer.Builder = ImagePreviewer.getInstance()
}
