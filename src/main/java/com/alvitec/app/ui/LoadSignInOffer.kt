/*
 * Produces the offer state for a tab's current page, resetting it whenever the page no longer
 * qualifies.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.ProduceStateScope
import com.alvitec.app.Wiring
import com.alvitec.core.browser.Ask
import com.alvitec.core.browser.Tab
import com.alvitec.core.browser.TabState
import com.alvitec.core.vault.SignInLine
import com.alvitec.core.vault.offer

/** Loads the sign-in offer for [tab] once a login page has loaded without failing;
 * anything else offers nothing. */
suspend fun loadSignInOffer(
    state: TabState,
    loaded: Boolean,
    failed: Boolean,
    wiring: Wiring,
    tab: Tab,
    impl: ProduceStateScope<SignInLine.Offer?>,
) {
    // Resetting to null here means an offer from an earlier page never stays up after leaving the
    // login page or after a failed load.
    if (Ask.Login !in state.asks || !loaded || failed) {
        impl.value = null
        return
    }
    // A failed read means no offer.
    impl.value = try { wiring.vault.offer(tab) } catch (_: Throwable) { null }
}
