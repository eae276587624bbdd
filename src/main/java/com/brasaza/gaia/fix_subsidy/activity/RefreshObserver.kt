package com.brasaza.gaia.fix_subsidy.activity

import unnamed.LongCacheHolder
import unnamed.SingleEventLiveData

/**
 * Reload signal of the fix-subsidy pages: the shared event that a successful submit posts, so an
 * open detail page reloads its record.
 */
object RefreshObserver {
    fun get(): SingleEventLiveData<Long?> = LongCacheHolder.longEvent
}
