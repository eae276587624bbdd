package com.brasaza.gaia.rescue

import com.brasaza.gaia.core.net.LoadState

/** Runs block when this state is Loading. */
fun LoadState.doOnLoading(block: () -> Unit) {
    if (this is LoadState.Loading) block()
}

/** Runs block on the Loaded state, so it may read data(). */
fun LoadState.doOnLoaded(block: LoadState.Loaded.() -> Unit) {
    if (this is LoadState.Loaded) block(this)
}

/** Runs block on the LoadError state, so it may read exception and code. */
fun LoadState.doOnError(block: LoadState.LoadError.() -> Unit) {
    if (this is LoadState.LoadError) block(this)
}
