/*
 * Builds one collector for a tab, copies every piece of shared UI state into its lateinit fields,
 * and then collects the ask flow with it. All assignments must happen before collect, because the
 * collector reads these fields on its first emission. The collector holds the same MutableState
 * objects the caller passed, not copies of their values, so whatever it writes appears directly in
 * the caller's state.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.MutableState
import com.alvitec.app.Wiring
import com.alvitec.core.browser.FieldFocus
import com.alvitec.core.browser.Tab
import com.alvitec.core.vault.SignInLine
import com.alvitec.core.vault.VaultSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Answers the identity asks for [tab] as they arrive, through an [IdentityAskCollector]. */
suspend fun watchIdentityAsks(
    wiring: Wiring,
    tab: Tab,
    endedDelegate: MutableState<SignInLine.Ended?>,
    why: Array<String>,
    scope: CoroutineScope,
    jobDelegate: MutableState<Job?>,
    lastItemDelegate: MutableState<String?>,
    lastWordsDelegate: MutableState<Pair<String, String>?>,
    workingDelegate: MutableState<SignInLine.Working?>,
    user: VaultSource,
    dismissedDelegate: MutableState<String?>,
    heldDelegate: MutableState<FieldFocus?>,
    pickSignsInDelegate: MutableState<Boolean>,
    pickerDelegate: MutableState<Boolean>,
    fillingDelegate: MutableState<Job?>,
    saidDelegate: MutableState<Boolean>,
    saidOpensDelegate: MutableState<String?>,
    toldDelegate: MutableState<String?>,
) {
    // Each call makes a fresh collector. If two watchers run for the same tab, the atomic queue
    // update still hands each ask to only one of them.
    val collector = IdentityAskCollector()
    collector.wiring = wiring
    collector.tab = tab
    collector.endedDelegate = endedDelegate
    collector.why = why
    collector.scope = scope
    collector.jobDelegate = jobDelegate
    collector.lastItemDelegate = lastItemDelegate
    collector.lastWordsDelegate = lastWordsDelegate
    collector.workingDelegate = workingDelegate
    collector.user = user
    collector.dismissedDelegate = dismissedDelegate
    collector.heldDelegate = heldDelegate
    collector.pickSignsInDelegate = pickSignsInDelegate
    collector.pickerDelegate = pickerDelegate
    collector.fillingDelegate = fillingDelegate
    collector.saidDelegate = saidDelegate
    collector.saidOpensDelegate = saidOpensDelegate
    collector.toldDelegate = toldDelegate
    // The call suspends here while the ask flow is collected, and cancelling the caller's
    // coroutine stops the answering.
    wiring.identityAsks.asks.collect(collector)
}
