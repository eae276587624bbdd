package com.brasaza.gaia

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import com.brasaza.gaia.account.LoginActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: the app starts as Android starts it (GaiaApp, then the manifest's launcher
 * activity, following each activity it starts), prints the screen it reaches and writes its picture to
 * target/start-screen.png. Without a saved ticket that screen is the login screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest : GaiaTest() {

    @Test
    fun startReachesTheLoginScreen() {
        val screen = startFromLauncher()
        assertEquals(LoginActivity::class.java, screen.javaClass)
        // Screens are laid out 375 dp wide, whatever the phone's density.
        val metrics = screen.resources.displayMetrics
        assertEquals(metrics.widthPixels * 160 / 375, metrics.densityDpi)
    }

    private fun startFromLauncher(): Activity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var screen: Activity = open(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch)
        while (true) {
            var next: Intent? = null
            val end = System.currentTimeMillis() + 3_000
            while (next == null && System.currentTimeMillis() < end) {
                waitUntil { true }
                next = shadowOf(app).nextStartedActivity
                if (next == null) Thread.sleep(50)
            }
            if (next == null) break
            screen = open(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next)
        }
        val root = screen.window.decorView.rootView
        println("Screen reached: ${screen.javaClass.name}")
        println("Texts shown: ${texts(root)}")
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: target/start-screen.png")
        return screen
    }
}
