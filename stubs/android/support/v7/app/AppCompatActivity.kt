// Shim for the old support library (com.android.support:appcompat-v7 is served, but its res cannot be linked by
// aapt v1 beside androidx appcompat): the base class of the album/durban screens, mapped to androidx, so that the
// requests the app builds can name those screens in their Intents.
package android.support.v7.app

open class AppCompatActivity : androidx.appcompat.app.AppCompatActivity()
