/*
 * Runs FileProvider's normal setup, then passes its context to AppContextHolder, returning the
 * setup result unchanged.
 */
package com.brasaza.gaia.core.utils

import androidx.core.content.FileProvider
import unnamed.AppContextHolder

class GaiaFileProvider : FileProvider() {
    override fun onCreate(): Boolean {
        val ret : Boolean = super.onCreate()
        AppContextHolder.setAppContext(context)
        return ret
    }
}
