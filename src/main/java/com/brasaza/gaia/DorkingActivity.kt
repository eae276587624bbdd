/*
 * Finishes in onCreate, so starting this activity displays no screen of its own.
 */
package com.brasaza.gaia

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class DorkingActivity : AppCompatActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
