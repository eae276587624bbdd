package unnamed

/**
 * Image preview under another name, see [ImagePreviewer].
 */
object PreviewLauncher {
    fun instance(): ImagePreviewer.Builder = ImagePreviewer.getInstance()
}
