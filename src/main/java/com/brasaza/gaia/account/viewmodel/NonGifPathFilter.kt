package com.brasaza.gaia.account.viewmodel

import java.util.Locale
import unnamed.PathFilter

// Lets every non-empty path except GIFs through to compression
internal object NonGifPathFilter : PathFilter {

    override fun accept(path: String?): Boolean {
        // Null or empty paths are rejected.
        if (path.isNullOrEmpty()) {
            return false
        }
        // Lowercasing rejects ".GIF" as well as ".gif".
        return !path.lowercase(Locale.getDefault()).endsWith(".gif")
    }
}
