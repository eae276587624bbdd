package com.brasaza.gaia.fix_subsidy.activity

import androidx.lifecycle.LiveData
import unnamed.LongCacheHolder
import unnamed.allValues

/**
 * Reload signal of the fix-subsidy detail: every value of the event that a successful submit posts, which the list
 * takes as its own, so an open detail page reloads its record as well.
 */
object RefreshObserver {
    fun get(): LiveData<Long?> = LongCacheHolder.fixSubmitted.allValues()
}
