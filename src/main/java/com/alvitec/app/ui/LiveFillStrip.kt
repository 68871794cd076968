/*
 * The fill strip's helpers that rememberPageVault hands its holders to: answerTabRequests answers
 * the identity asks queued for the tab (through watchIdentityAsks), manageFill fills or signs in
 * with the login picked in the picker (the strip's pick is LiveFillKtExternalLambda5), and
 * fillGenerated fills a generated password. A tab's sign-in job and what it signed in with are kept
 * per tab, so a Stop or a Retry on the line (LiveFillSignInAction) reaches the sign-in that any of
 * them started.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import com.alvitec.app.Wiring
import com.alvitec.app.browser.PublicSuffixSites
import com.alvitec.app.ui.kit.LineState
import com.alvitec.core.browser.FieldFocus
import com.alvitec.core.browser.Tab
import com.alvitec.core.browser.TabState
import com.alvitec.core.vault.Codes
import com.alvitec.core.vault.FillResult
import com.alvitec.core.vault.ItemMeta
import com.alvitec.core.vault.SecretsSource
import com.alvitec.core.vault.SignInLine
import com.alvitec.core.vault.VaultSource
import com.alvitec.core.vault.settle
import java.util.WeakHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** What the picker hands back to the page: the login picked to fill or to sign in with. */
typealias FillAction = ItemMeta

/** An identity fill that was refused on [site], with the [reason] the vault gave. */
data class IdentityNeed(val site: String, val reason: String)

/** A tab's sign-in: the running [job], the saved [item] or the new-account [words] it used. */
class TabSignIn {
    /** The sign-in under way, cancelled by a newer one or by Stop. */
    val job = mutableStateOf<Job?>(null)

    /** The saved login the last sign-in used. */
    val item = mutableStateOf<String?>(null)

    /** The site and account words the last sign-in without a saved login used. */
    val words = mutableStateOf<Pair<String, String>?>(null)

    /** What the line's action opens once a details fill has been told, if anything. */
    val opens = mutableStateOf<String?>(null)
}

private val signIns = WeakHashMap<Tab, TabSignIn>()

/** The sign-in of [tab], made on first use. */
internal fun signInOf(tab: Tab): TabSignIn = synchronized(signIns) { signIns.getOrPut(tab) { TabSignIn() } }

/** The vault as the fills' source of secrets; an unlock shows [prompt]'s first entry. */
internal fun vaultSource(wiring: Wiring, prompt: Array<String>): SecretsSource =
    SecretsSource(1).also {
        it.owner = prompt
        it.target = wiring
    }

/**
 * Answers the identity asks queued for [tab] while it is shown, through
 * [watchIdentityAsks] writing into the page's holders: an ended ask becomes [needsVerify], a
 * sign-in shows in [needsUnlock] until its job ends, several logins open the picker
 * ([manageOpen]), and a details fill runs in [fillingIdentity] and tells its outcome in [note].
 */
@Suppress("UNUSED_PARAMETER")
suspend fun answerTabRequests(
    wiring: Wiring,
    tab: Tab,
    needsVerify: MutableState<SignInLine.Ended?>,
    unlockPrompt: Array<String>,
    scope: CoroutineScope,
    identityBlocked: MutableState<IdentityNeed?>,
    pendingSave: MutableState<SignInLine.Offer?>,
    accepted: MutableState<SignInLine.Offer?>,
    needsUnlock: MutableState<SignInLine.Working?>,
    unlock: (() -> Unit) -> Unit,
    savedOn: MutableState<String?>,
    fillTarget: MutableState<FieldFocus?>,
    dismissed: MutableState<Boolean>,
    manageOpen: MutableState<Boolean>,
    fillingIdentity: MutableState<Job?>,
    sheetSync: MutableState<LineState?>,
    pickerLine: MutableState<SignInLine.Picker?>,
    note: MutableState<LineState?>,
): Unit = coroutineScope {
    val signIn = signInOf(tab)
    val told = mutableStateOf<String?>(null)
    // A sign-in's working line goes once its job ends, leaving the ended line it wrote.
    launch {
        snapshotFlow { signIn.job.value }.collect { job ->
            job?.join()
            if (signIn.job.value === job) needsUnlock.value = null
        }
    }
    // A details fill tells its outcome as a note.
    launch {
        snapshotFlow { told.value }.collect { text ->
            if (text != null) {
                note.value = LineState(text, "person")
                told.value = null
            }
        }
    }
    watchIdentityAsks(wiring, tab, needsVerify, unlockPrompt, scope, signIn.job, signIn.item, signIn.words, needsUnlock,
        vaultSource(wiring, unlockPrompt), savedOn, fillTarget, mutableStateOf(false), manageOpen, fillingIdentity,
        mutableStateOf(false), signIn.opens, told)
}

/**
 * Fills the details the ask's [words] name from the user's identities into [tab]'s page on
 * [site], starting at [focus]; the outcome is [told], and [filling] is cleared once done.
 */
@Suppress("UNUSED_PARAMETER")
suspend fun fillAskedFields(
    wiring: Wiring,
    tab: Tab,
    words: String,
    source: VaultSource,
    site: String,
    focus: FieldFocus?,
    said: MutableState<Boolean>,
    saidOpens: MutableState<String?>,
    told: MutableState<String?>,
    filling: MutableState<Job?>,
) {
    val result = wiring.filler.fillIdentity(tab, words, source, site, null, focus)
    said.value = result is FillResult.Done
    told.value = when (result) {
        is FillResult.Done -> "Filled ${filledWhat(result.slots)} on $site"
        is FillResult.Refused -> result.reason
    }
    filling.value = null
}

/** Signs in to [tab]'s page with the saved login [item], showing its steps in [line]. */
private fun signInWithItem(
    wiring: Wiring,
    scope: CoroutineScope,
    tab: Tab,
    prompt: Array<String>,
    ended: MutableState<SignInLine.Ended?>,
    line: MutableState<SignInLine.Working?>,
    savedOn: MutableState<String?>,
    item: String,
) {
    val signIn = signInOf(tab)
    signIn(prompt, wiring, scope, tab, signIn.job, signIn.item, signIn.words, ended, line, vaultSource(wiring, prompt), savedOn, item)
}

/**
 * Acts on the login [action] picked in the picker: with a field held it is filled there, else
 * (the picker opened because several logins fit) the page is signed in with it.
 */
@Suppress("UNUSED_PARAMETER")
fun manageFill(
    action: FillAction,
    found: SignInLine.Offer?,
    state: TabState,
    tab: Tab,
    unlockPrompt: Array<String>,
    wiring: Wiring,
    manageOpen: MutableState<Boolean>,
    fillTarget: MutableState<FieldFocus?>,
    dismissed: MutableState<Boolean>,
    scope: CoroutineScope,
    identityBlocked: MutableState<IdentityNeed?>,
    pendingSave: MutableState<SignInLine.Offer?>,
    accepted: MutableState<SignInLine.Offer?>,
    needsVerify: MutableState<SignInLine.Ended?>,
    needsUnlock: MutableState<SignInLine.Working?>,
    unlock: (() -> Unit) -> Unit,
    savedOn: MutableState<String?>,
    sheetSync: MutableState<LineState?>,
) {
    manageOpen.value = false
    val target = fillTarget.value
    if (target == null) {
        signInWithItem(wiring, scope, tab, unlockPrompt, needsVerify, needsUnlock, savedOn, action.id)
        return
    }
    scope.launch {
        val result = wiring.filler.fillItem(tab, action.id, vaultSource(wiring, unlockPrompt), PublicSuffixSites.site(state.url), target, true)
        sheetSync.value = filledLine(result, SignInLine.who(action))
    }
}

/** Fills the generated [password] into [target] on [tab]'s page; the line tells how it went. */
suspend fun Wiring.fillGenerated(tab: Tab, target: FieldFocus?, password: String): LineState =
    filledLine(filler.fillStrong(tab, password, target), "a strong password")

/** The line a fill leaves: what was filled, or why it wasn't. */
internal fun filledLine(result: FillResult, what: String): LineState = when (result) {
    is FillResult.Done -> LineState("Filled $what", "key")
    is FillResult.Refused -> LineState(result.reason, "error")
}

/** A code field has focus: a code is awaited and the SMS consent is armed through [bus]. */
fun Codes.lead(bus: PagePictures) {
    synchronized(awaiting) { awaiting.getOrPut(this) { expect() } }
    bus.arm()
}

/** The code field lost focus: the code is no longer awaited. */
@Suppress("UNUSED_PARAMETER")
fun Codes.fade(bus: PagePictures) {
    synchronized(awaiting) { awaiting.remove(this) }?.invoke()
}

private val awaiting = WeakHashMap<Codes, () -> Unit>()

/** Keeps the SMS consent listening while the strip offers received codes. */
object CodeCapture {
    private var release: (() -> Unit)? = null

    /** Awaits another code through [bus] while [receiving]. */
    fun tuneIn(bus: PagePictures, receiving: Boolean) {
        if (!receiving) return
        release?.invoke()
        release = (bus.scope as Codes).expect()
        bus.arm()
    }

    /** Stops awaiting. */
    fun shutOff() {
        release?.invoke()
        release = null
    }
}
