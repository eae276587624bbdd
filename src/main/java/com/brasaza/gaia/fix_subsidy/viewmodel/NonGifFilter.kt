package com.brasaza.gaia.fix_subsidy.viewmodel

import java.util.Locale
import unnamed.PathFilter

// Accepts non-empty paths that are not GIF images
internal object NonGifFilter : PathFilter {
    /**
     * Lowercasing rejects ".GIF" as well as ".gif". Null and empty paths are rejected too.
     */
    override fun accept(path: String?): Boolean = !path.isNullOrEmpty() && !path.lowercase(Locale.getDefault()).endsWith(".gif")
}
