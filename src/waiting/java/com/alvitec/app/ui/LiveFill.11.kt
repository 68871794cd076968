/*
 * Builds the password and fill state for one browser tab and returns it as a PageVaultUi of
 * display state and callbacks. It collects vault changes and received codes, keeps a set of
 * per-tab state holders, and derives from them a detected save offer, a list of fill choices for
 * the focused field, one status line and a fill strip. The same MutableState holders are passed to
 * answerTabRequests, lineAction, pickFill and manageFill, so those helpers and this composable
 * read and write one shared copy. Most holders are keyed by tabId, so switching tabs starts from
 * empty state.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.alvitec.app.Wiring
import com.alvitec.app.browser.PublicSuffixSites
import com.alvitec.app.ui.kit.FillOption
import com.alvitec.app.ui.kit.FillStripState
import com.alvitec.app.ui.kit.LineKind
import com.alvitec.app.ui.kit.LineState
import com.alvitec.app.ui.screens.GeneratorDialog
import com.alvitec.app.ui.screens.GeneratorState
import com.alvitec.core.browser.Ask
import com.alvitec.core.browser.FieldFocus
import com.alvitec.core.browser.Tab
import com.alvitec.core.browser.TabState
import com.alvitec.core.security.Shield
import com.alvitec.core.vault.FillChoice
import com.alvitec.core.vault.FillChoices
import com.alvitec.core.vault.Holds
import com.alvitec.core.vault.Kind
import com.alvitec.core.vault.SignInLine
import com.alvitec.core.vault.Slot
import com.alvitec.core.vault.Slots
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

@Composable
fun rememberPageVault(
    wiring: Wiring,
    tab: Tab,
    state: TabState,
    onAction: (BrowserAction) -> Unit,
): PageVaultUi {
    val codes = wiring.codes
    val vault = wiring.vault
    val tabId = tab.id
    val asks = state.asks
    val url = state.url
    val focus = state.focus
    val scope = rememberCoroutineScope()
    // Collected as state so that vault edits recompose this composable and re-run detected and
    // choiceList, which both use vaultChanges as a key.
    val vaultChanges by vault.changes.collectAsStateWithLifecycle()
    val received by codes.received.collectAsStateWithLifecycle()
    // Holds the prompt shown when the vault asks to be unlocked.
    val unlockPrompt = remember(tabId) { arrayOf("Unlock Passwords") }
    // The lambda reads unlockPrompt[0] each time it runs instead of capturing the string, so a
    // later write to that slot is used by the next unlock.
    val unlock = remember(tabId) {
        { onUnlocked: () -> Unit -> wiring.unlock(unlockPrompt[0], onUnlocked) }
    }
    // Each holder below is created again when tabId changes, so a new tab starts with no line, no
    // pending save and no running fill.
    val needsUnlock = remember(tabId) { mutableStateOf<SignInLine.Working?>(null) }
    val needsVerify = remember(tabId) { mutableStateOf<SignInLine.Ended?>(null) }
    val pendingSave = remember(tabId) { mutableStateOf<SignInLine.Offer?>(null) }
    val accepted = remember(tabId) { mutableStateOf<SignInLine.Offer?>(null) }
    val fillingIdentity = remember(tabId) { mutableStateOf<Job?>(null) }
    val identityBlocked = remember(tabId) { mutableStateOf<IdentityNeed?>(null) }
    val sheetSync = remember(tabId) { mutableStateOf<LineState?>(null) }
    val note = remember(tabId) { mutableStateOf<LineState?>(null) }
    val pickerLine = remember(tabId) { mutableStateOf<SignInLine.Picker?>(null) }
    val fillingCode = remember(tabId) { mutableStateOf<String?>(null) }
    val savedOn = remember(tabId) { mutableStateOf<String?>(null) }
    val revealReceived = remember(tabId) { mutableStateOf(0) }
    // Unlike the other holders, this one uses rememberSaveable, so the manage sheet's open flag
    // survives recreation.
    val manageOpen = rememberSaveable(tabId) { mutableStateOf(false) }
    val dismissed = remember(tabId) { mutableStateOf(false) }
    val fillTarget = remember(tabId) { mutableStateOf<FieldFocus?>(null) }
    val generator = remember(tabId) { mutableStateOf<GeneratorState?>(null) }
    // A sheet result and a picker line are never kept together: a new result clears the picker.
    LaunchedEffect(sheetSync.value) {
        if (sheetSync.value != null) pickerLine.value = null
    }
    // An ended sign-in line clears itself once it has been shown.
    LaunchedEffect(needsVerify.value) {
        val ended = needsVerify.value ?: return@LaunchedEffect
        // If needsVerify changes during the delay, this effect is cancelled and restarted for the
        // new value. The equality check makes sure only the same ended line is cleared.
        delay(ended.shownFor)
        if (needsVerify.value == ended) needsVerify.value = null
    }
    // Moving to another site clears the unlock, verify and note lines. Navigating within the same
    // site keeps them.
    val site = PublicSuffixSites.site(url)
    LaunchedEffect(site) {
        needsUnlock.value = null
        needsVerify.value = null
        note.value = null
    }
    // Navigating away puts the last result away.
    LaunchedEffect(tabId) {
        // drop(1) skips the URL emitted when collection starts, so only later navigations clear
        // the sheet result and the code fill.
        snapshotFlow { tab.current.value.url }.drop(1).collect {
            sheetSync.value = null
            fillingCode.value = null
        }
    }
    // A failed shield turns off offer detection and hides fill options. The strip then only
    // explains why.
    val pagePinned = tab.current.value.shield is Shield.Failed
    val codeField = focus != null && Slots.of(focus.field, false) == Slot.Code
    // Keyed on codeField: codes.lead runs when focus enters a code field, and codes.fade runs when
    // focus leaves it or this composable leaves composition. Non-code fields register nothing.
    DisposableEffect(codeField) {
        if (!codeField) return@DisposableEffect onDispose { }
        wiring.codes.lead(wiring.eventBus)
        onDispose { wiring.codes.fade(wiring.eventBus) }
    }
    // The page counts as loaded only once progress reaches 100.
    val active = state.progress >= 100
    // A change in any key restarts the producer. revealReceived is a counter, so bumping it forces
    // a new offer lookup even when nothing else changed. The value stays null while the page is
    // loading or pinned.
    val detected = produceState<SignInLine.Offer?>(
        null,
        state.asks,
        state.url,
        active,
        vaultChanges,
        state.shield,
        tab.documents,
        revealReceived.value,
    ) {
        value = if (!active || pagePinned) {
            null
        } else {
            wiring.vault.offer(tab, state)
        }
    }.value
    // Once the page is loaded and no verify line is showing, a pending save is settled. Its result
    // becomes the verify line and the pending save is cleared. asks is a key so that a change in
    // the page's asks re-runs this check.
    LaunchedEffect(needsVerify.value, asks, active) {
        if (!active || needsVerify.value != null) return@LaunchedEffect
        val pending = pendingSave.value ?: return@LaunchedEffect
        needsVerify.value = wiring.vault.settle(pending, state)
        pendingSave.value = null
    }
    // The offer is hidden when it was dismissed on this exact URL (savedOn == url) or while an
    // unlock or verify line is up. For example, dismissing on page X sets savedOn to X, and the
    // offer comes back only when the URL differs.
    val found = detected?.takeIf {
        savedOn.value != url &&
            needsUnlock.value == null &&
            needsVerify.value == null
    }
    val asksLogin = Ask.Login in asks

    // Built once for this composable's lifetime, with no key, so it does not reset when tabId
    // changes.
    val choices = remember {
        FillChoices(vault, codes)
    }
    // The when below takes the first branch that matches, so branch order decides the choices. For
    // a code field, each site login holding Totp becomes OneTimeCode(item, null), followed by at
    // most one OneTimeCode(null, latest received code).
    val choiceList = remember(focus, vaultChanges, received, found, asksLogin) {
        if (focus == null) return@remember emptyList<FillChoice>()
        val slot = Slots.of(focus.field, false)
        // Only Login items for the focused URL's site. A URL with no site gives an empty list.
        val logins = PublicSuffixSites.site(focus.url)
            ?.let { choices.vault.forSites(listOf(it)) }
            .orEmpty()
            .filter { it.kind == Kind.Login }
        // Looked up only by the branches that need them.
        val items = lazy { choices.items() }
        val people = lazy { choices.people(items.value, slot) }
        val built = when {
            slot == Slot.NewPassword ->
                listOf(FillChoice.StrongPassword)
            slot == Slot.Code -> buildList<FillChoice> {
                logins.filter { Holds.Totp in it.has }
                    .forEach { add(FillChoice.OneTimeCode(it, null)) }
                choices.codes.latest()?.let {
                    add(FillChoice.OneTimeCode(null, it))
                }
            }
            slot in setOf(
                Slot.CardNumber,
                Slot.CardHolder,
                Slot.CardExpiry,
                Slot.CardExpMonth,
                Slot.CardExpYear,
                Slot.CardCode,
            ) -> {
                items.value.filter { it.kind == Kind.Card && it.fills(slot) }
                    .map { FillChoice.Payment(it) }
            }
            slot.identity -> people.value
            // A sign-in field lists accounts, except for an email field when the site has no
            // logins. That case falls through to the people branch below.
            FillChoices.signIn(focus, asksLogin) && (
                logins.isNotEmpty() ||
                    slot != Slot.Email
                ) -> logins.map { FillChoice.Account(it) }
            slot == Slot.Email -> people.value
            else -> emptyList<FillChoice>()
        }
        // Accounts the page already offers to save are left out.
        built.filterNot { choice ->
            choice is FillChoice.Account &&
                found != null && (
                    choice.item.id == found.item ||
                        choice.item.username.isNotEmpty() &&
                        choice.item.username.equals(found.who, ignoreCase = true)
                    )
        }
    }
    // Runs once per tab and is cancelled when tabId changes. It receives the same holders the
    // strip reads.
    LaunchedEffect(tabId) {
        answerTabRequests(
            wiring = wiring,
            tab = tab,
            needsVerify = needsVerify,
            unlockPrompt = unlockPrompt,
            scope = scope,
            identityBlocked = identityBlocked,
            pendingSave = pendingSave,
            accepted = accepted,
            needsUnlock = needsUnlock,
            unlock = unlock,
            savedOn = savedOn,
            fillTarget = fillTarget,
            dismissed = dismissed,
            manageOpen = manageOpen,
            fillingIdentity = fillingIdentity,
            sheetSync = sheetSync,
            pickerLine = pickerLine,
            note = note,
        )
    }
    val gen = generator.value
    // The dialog shows while generator is non-null. Option changes replace it with a copy, and
    // each closing path sets it back to null.
    if (gen != null) {
        val context = LocalContext.current
        GeneratorDialog(
            gen,
            { length: Int -> generator.value = gen.copy(length = length) },
            { symbols: Boolean -> generator.value = gen.copy(symbols = symbols) },
            { digits: Boolean -> generator.value = gen.copy(digits = digits) },
            { generator.value = gen.next() },
            {
                generator.value = null
                // The target is read before launching, so the password goes to the field recorded
                // when the manage sheet opened. The fill result becomes the sheet line.
                val target = fillTarget.value
                scope.launch {
                    sheetSync.value = wiring.fillGenerated(tab, target, gen.password)
                }
            },
            {
                // Copying to the clipboard closes the dialog without filling.
                Clipboard.copyPassword(context, gen.password)
                generator.value = null
            },
            { generator.value = null },
        )
    }
    // The offer moves into the strip as a save option only when a sign-in field other than a
    // new-password field has focus and the page is not pinned. Otherwise it stays null and the
    // offer may show as a line.
    val stripOffer = state.focus?.takeUnless {
        pagePinned || Slots.of(it.field, false) == Slot.NewPassword
    }.takeIf {
        it != null && FillChoices.signIn(it, asksLogin)
    }?.let {
        found
    }
    // The first non-null entry wins. For example, if both note and needsVerify are set, the note
    // is shown and the verify line waits.
    val stripLine = when {
        needsUnlock.value != null -> line(needsUnlock.value!!)
        fillingIdentity.value != null -> LineState(
            text = "Filling from your identity",
            icon = "person",
            action = "Stop",
            kind = LineKind.Running,
        )
        fillingCode.value != null -> LineState(
            text = "Saved",
            icon = "key",
            action = "Open",
        )
        sheetSync.value != null -> sheetSync.value
        note.value != null -> note.value
        needsVerify.value != null -> line(needsVerify.value!!)
        // The offer is shown as a line only when the strip is not already carrying it.
        found != null &&
            stripOffer == null -> line(found)
        else -> null
    }
    // True when a focused, unpinned page has at least one received code among the choices.
    val receiving = state.focus != null &&
        !pagePinned &&
        choiceList.any {
            it is FillChoice.OneTimeCode && it.received != null
        }
    // Each change of receiving disposes the old effect, which calls shutOff, before calling tuneIn
    // with the new value.
    DisposableEffect(receiving) {
        CodeCapture.tuneIn(wiring.eventBus, receiving)
        onDispose { CodeCapture.shutOff() }
    }
    // No strip without focus, or when there are no choices and the field is not a sign-in field.
    val fillStrip = state.focus?.let {
        val offerable = FillChoices.signIn(it, asksLogin)
        if (choiceList.isEmpty() &&
            !offerable
        ) {
            return@let null
        }
        // A pinned page gets no fill options, only the explanation.
        val options = if (pagePinned) {
            emptyList()
        } else choiceList.map { choice ->
            val yourItem = vault.own()
            when (choice) {
                is FillChoice.Account -> {
                    val item = choice.item
                    FillOption(
                        "item:${item.id}",
                        "key",
                        item.username.ifEmpty {
                            item.title
                        },
                    )
                }
                FillChoice.StrongPassword -> FillOption(
                    id = "strong",
                    icon = "password",
                    label = "Strong password",
                )
                is FillChoice.OneTimeCode -> choice.received
                    ?.let {
                        FillOption(
                            "code:${it.id}",
                            "pin",
                            it.code,
                        )
                    } ?: choice.item!!.let { item ->
                    FillOption(
                        id = "totp:${item.id}",
                        icon = "pin",
                        label = item.title + " code",
                    )
                }
                is FillChoice.Payment -> FillOption(
                    "item:${choice.item.id}",
                    "credit_card",
                    choice.item.hint.ifEmpty {
                        choice.item.title
                    },
                )
                is FillChoice.Person -> {
                    // The owner's own item reads "Your details · " plus the hint, or the title
                    // when the hint is empty. Other people join the non-blank title and hint with
                    // a middle dot, and toSet drops a duplicate, so a title and hint of "Home" and
                    // "Home" give "Home".
                    val personal = choice.item
                    val label = personal.title
                    val detail = personal.hint
                    FillOption(
                        "item:${personal.id}",
                        "person",
                        if (personal.id == yourItem) {
                            "Your details \u00b7 " + detail
                                .ifEmpty { label }
                        } else {
                            listOf(label, detail)
                                .filter {
                                    it.isNotBlank()
                                }
                                .toSet()
                                .joinToString(" \u00b7 ")
                        },
                    )
                }
            }
        }
        // manageable follows whether the field is a sign-in field, and save carries the offer's
        // text when the strip holds it.
        FillStripState(
            options = options,
            explainUnavailable = pagePinned,
            manageable = offerable,
            save = stripOffer?.let {
                FillOption(
                    "offer",
                    "login",
                    it.text,
                )
            },
        )
    }
    // Mirrors the stripLine priority: this is true exactly when the line came from the found
    // branch.
    val contextual = needsUnlock.value == null &&
        fillingIdentity.value == null &&
        fillingCode.value == null &&
        sheetSync.value == null &&
        note.value == null &&
        needsVerify.value == null &&
        found != null &&
        stripOffer == null
    val onLineAction = {
        lineAction(
            state = state,
            onAction = onAction,
            tab = tab,
            found = found,
            needsVerify = needsVerify,
            needsUnlock = needsUnlock,
            identityBlocked = identityBlocked,
            savedOn = savedOn,
            fillingIdentity = fillingIdentity,
            fillingCode = fillingCode,
            sheetSync = sheetSync,
            pickerLine = pickerLine,
            note = note,
            pendingSave = pendingSave,
            unlockPrompt = unlockPrompt,
            wiring = wiring,
            scope = scope,
            accepted = accepted,
            unlock = unlock,
            revealReceived = revealReceived,
        )
    }
    // Closes whichever line is showing; closing the offer keeps it away on this page.
    val onLineDismiss = {
        when {
            needsUnlock.value != null -> needsUnlock.value = null
            // The running identity fill is cancelled before its job reference is dropped, so Stop
            // actually halts it.
            fillingIdentity.value != null -> {
                fillingIdentity.value?.cancel()
                fillingIdentity.value = null
            }
            sheetSync.value != null -> sheetSync.value = null
            note.value != null -> note.value = null
            needsVerify.value != null -> needsVerify.value = null
            // Dismissing the offer records the current URL in savedOn, which keeps found null
            // until the URL changes.
            found != null -> savedOn.value = state.url
        }
    }
    val onFill = { id: String ->
        pickFill(
            id = id,
            found = found,
            state = state,
            wiring = wiring,
            tab = tab,
            unlockPrompt = unlockPrompt,
            scope = scope,
            identityBlocked = identityBlocked,
            pendingSave = pendingSave,
            accepted = accepted,
            needsVerify = needsVerify,
            needsUnlock = needsUnlock,
            unlock = unlock,
            savedOn = savedOn,
            revealReceived = revealReceived,
            fillTarget = fillTarget,
            generator = generator,
            sheetSync = sheetSync,
        )
    }
    // The focused field is recorded when the sheet opens, so actions taken later apply to it even
    // if focus moves.
    val openManage = {
        fillTarget.value = state.focus
        manageOpen.value = true
    }
    // Closing the sheet also sets dismissed, which is passed to the helpers.
    val closeManage = {
        manageOpen.value = false
        dismissed.value = true
    }
    val onManageAction = { action: FillAction ->
        manageFill(
            action = action,
            found = found,
            state = state,
            tab = tab,
            unlockPrompt = unlockPrompt,
            wiring = wiring,
            manageOpen = manageOpen,
            fillTarget = fillTarget,
            dismissed = dismissed,
            scope = scope,
            identityBlocked = identityBlocked,
            pendingSave = pendingSave,
            accepted = accepted,
            needsVerify = needsVerify,
            needsUnlock = needsUnlock,
            unlock = unlock,
            savedOn = savedOn,
            sheetSync = sheetSync,
        )
    }
    // manageOpen is read here, so opening or closing the sheet recomposes callers with the new
    // flag.
    return PageVaultUi(
        fillStrip,
        stripLine,
        contextual,
        onLineAction,
        onLineDismiss,
        onFill,
        openManage,
        manageOpen.value,
        closeManage,
        onManageAction,
    )
}
