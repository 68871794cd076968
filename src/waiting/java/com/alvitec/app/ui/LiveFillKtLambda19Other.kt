/*
 * A body of LiveFillKtLambda19 (id 0) that stands for another version of a job the app runs
 * elsewhere: a voice search handler that puts a Nav, which exists nowhere, at Search. The built
 * handler is RootWiring's heard.search, which ShellDisposeEffect kind 13 clears, so this file stays
 * out of the build.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import com.alvitec.app.Wiring

/** The body for id 0, over LiveFillKtLambda19's wiring and state and its argument. */
@Suppress("UNCHECKED_CAST")
internal fun liveFillKtLambda19Other(wiring: Any, state: Any, p1: Any?): Any? {
    val scope = p1 as DisposableEffectScope
    val wiring = wiring as Wiring
    val nav = object : () -> Unit { override fun invoke() { (state as MutableState<Nav>).value = Nav.Search } }
    wiring.heard.search = nav
    // Drop the search handler when the effect leaves, unless another one replaced it.
    return scope.onDispose { if (wiring.heard.search === nav) wiring.heard.search = null }
}
