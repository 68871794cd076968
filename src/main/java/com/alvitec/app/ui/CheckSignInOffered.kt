/*
 * Guards a sign-in against the page changing between showing an offer and acting on it. A mismatch
 * starts no sign-in.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.MutableState
import com.alvitec.app.Wiring
import com.alvitec.core.browser.Tab
import com.alvitec.core.vault.SignInLine
import com.alvitec.core.vault.offer
import com.alvitec.core.vault.VaultSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Reads the sign-in offer again and signs in only if it is still the very offer
 * [expected] names; anything else bumps [recheck] so the offer is read again. */
suspend fun checkSignInOffered(
    expected: SignInLine.Offer,
    wiring: Wiring,
    tab: Tab,
    why: Array<String>,
    scope: CoroutineScope,
    jobDelegate: MutableState<Job?>,
    lastItemDelegate: MutableState<String?>,
    lastWordsDelegate: MutableState<Pair<String, String>?>,
    endedDelegate: MutableState<SignInLine.Ended?>,
    workingDelegate: MutableState<SignInLine.Working?>,
    user: VaultSource,
    dismissedDelegate: MutableState<String?>,
    recheck: MutableState<Int>,
) {
    // A failed read is just "no offer".
    val offer = try { wiring.vault.offer(tab) } catch (_: Throwable) { null }
    // Both item and site must match, and a null offer never matches. For example, the same item on
    // a different site bumps recheck from 0 to 1, which callers can watch to trigger a fresh read.
    if (offer?.item == expected.item && offer.site == expected.site) {
        signIn(why, wiring, scope, tab, jobDelegate, lastItemDelegate, lastWordsDelegate, endedDelegate, workingDelegate, user, dismissedDelegate, expected.item)
    } else recheck.value++
}
