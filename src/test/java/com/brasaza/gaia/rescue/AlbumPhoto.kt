package com.brasaza.gaia.rescue

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import androidx.recyclerview.widget.RecyclerView
import com.brasaza.gaia.GaiaTest
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.app.album.AlbumActivity
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Picks a photo in a form as a user would: taps the add tile (the last item of the form's image list [listId]),
 * lets the album screen open, and chooses a small JPEG there through the album's result callback.
 */
fun GaiaTest.pickPhotoThroughAlbum(form: Activity, listId: Int) {
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    layOut(form)
    val list = form.findViewById<RecyclerView>(listId)
    list.getChildAt(list.childCount - 1).performClick()
    var started: android.content.Intent? = null
    waitUntil("album opened") { started = shadowOf(app).nextStartedActivity; started != null }
    assertEquals(AlbumActivity::class.java.name, started!!.component!!.className)
    val photo = File(app.cacheDir, "photo-${System.nanoTime()}.jpg")
    photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    form.runOnUiThread {
        AlbumActivity.sResult.onAction(arrayListOf(AlbumFile().apply { path = photo.path; mimeType = "image/jpeg"; mediaType = AlbumFile.TYPE_IMAGE }))
    }
    waitUntil { true }
}
