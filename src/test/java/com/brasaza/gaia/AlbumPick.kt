package com.brasaza.gaia

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.app.album.AlbumActivity
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Picks a photo as a user would in the album screen: with the album's permissions granted, [openAlbum] makes the app
 * start the album, which hands back a small JPEG taken with the phone. Returns the photo's path.
 */
fun GaiaTest.pickPhoto(openAlbum: () -> Unit): String {
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA)
    openAlbum()
    var album: Intent? = null
    waitUntil("album") { album = shadowOf(app).nextStartedActivity; album != null }
    assertEquals(AlbumActivity::class.java.name, album!!.component!!.className)
    val photo = File(app.cacheDir, "IMG_${System.nanoTime()}.jpg")
    photo.outputStream().use {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }
    AlbumActivity.sResult.onAction(arrayListOf(AlbumFile().apply {
        path = photo.path; mimeType = "image/jpeg"; mediaType = AlbumFile.TYPE_IMAGE
    }))
    waitUntil { true }
    return photo.path
}
