package unnamed

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.facebook.drawee.view.SimpleDraweeView

/**
 * Full-screen preview of a list of image URLs (already signed / public), opened at one index;
 * swipe to page, tap to close. PhotoPreviewActivity is not used here: it takes one OSS object key
 * and resolves the URL itself, while these callers hand over resolved URLs.
 *
 * ImagePreviewer.getInstance().setContext(ctx).setIndex(i).setImageList(urls).start()
 */
object ImagePreviewer {

    fun getInstance(): Builder = Builder()

    class Builder internal constructor() {
        private var context: Context? = null
        private var index = 0
        private var urls: List<String> = emptyList()
        private var showIndicator = false

        fun setContext(context: Context) = apply { this.context = context }

        fun setIndex(index: Int) = apply { this.index = index }

        fun setImageList(urls: List<String>) = apply { this.urls = urls.toList() }

        /** Shows "n/total" over the image. */
        fun indicator(show: Boolean) = apply { showIndicator = show }

        // This viewer has no menu, download, delete or drag-to-close, so these flags change nothing.
        fun setOptionEnabled(enabled: Boolean) = this
        fun showDownload(show: Boolean) = this
        fun showDelete(show: Boolean) = this
        fun enableDrag(enabled: Boolean) = this
        fun enablePreview(enabled: Boolean) = this

        /** Opens the preview on the main thread; may be called from any thread. */
        fun start() {
            val ctx = context ?: return
            Handler(Looper.getMainLooper()).post { open(ctx) }
        }

        private fun open(ctx: Context) {
            if (ctx is Activity && (ctx.isFinishing || ctx.isDestroyed)) return
            val dialog = Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            val root = FrameLayout(ctx).apply { setBackgroundColor(Color.BLACK) }
            val indicatorView = TextView(ctx).apply {
                setTextColor(Color.WHITE)
                visibility = if (showIndicator && urls.isNotEmpty()) android.view.View.VISIBLE else android.view.View.GONE
            }
            val pager = ViewPager2(ctx).apply {
                adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                        val image = SimpleDraweeView(parent.context).apply {
                            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                            setOnClickListener { dialog.dismiss() }
                        }
                        return object : RecyclerView.ViewHolder(image) {}
                    }

                    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                        (holder.itemView as SimpleDraweeView).setImageURI(Uri.parse(urls[position]), null)
                    }

                    override fun getItemCount(): Int = urls.size
                }
                registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                    override fun onPageSelected(position: Int) {
                        indicatorView.text = "${position + 1}/${urls.size}"
                    }
                })
                if (index in urls.indices) setCurrentItem(index, false)
            }
            root.addView(pager, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            root.addView(indicatorView, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            ).apply { bottomMargin = 48 })
            dialog.setContentView(root)
            dialog.show()
        }
    }
}
