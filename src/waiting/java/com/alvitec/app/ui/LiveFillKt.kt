/*
 * LivePage turns a tab's state, together with the translator, task, prompt and video flows, into
 * one PageState and a set of callbacks for PageScreen. While the vault's picker is open, it shows
 * LivePicker instead and returns early. The status text, the row's action label, taskAction and
 * the line tap and dismiss handlers all follow matching priority orders, so each action fits what
 * is on screen. The pressed state holds the find query: null means find is closed and an empty
 * string means it has just opened. Back handling, the find bar and the band slide effect all read
 * it.
 */
package com.alvitec.app.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.emoji2.text.EmojiProcessor
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.alvitec.app.Wiring
import com.alvitec.app.browser.PublicSuffixSites
import com.alvitec.app.ui.kit.LineKind
import com.alvitec.app.ui.kit.LineState
import com.alvitec.app.ui.kit.LocalShellSheet
import com.alvitec.app.ui.kit.SmallIcon
import com.alvitec.app.ui.screens.FindUi
import com.alvitec.app.ui.screens.LoadErrorUi
import com.alvitec.app.ui.screens.PageRowUi
import com.alvitec.app.ui.screens.PageScreen
import com.alvitec.app.ui.screens.PageState
import com.alvitec.app.ui.screens.WarningState
import com.alvitec.core.browser.BandSlide
import com.alvitec.core.browser.Tab
import com.alvitec.core.security.Shield
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Shows one tab's page: its row, status line, find bar, warning, load error and dialog. */
@Composable
fun LivePage(
    wiring: Wiring,
    tab: Tab,
    onBack: () -> Unit,
    onShare: () -> Unit,
    onNavigate: (String) -> Unit,
    startUrl: String?,
    onLoaded: (() -> Unit)?,
    onPickerDone: (() -> Unit)?,
) {
    val settings = wiring.settings
    val prompts = wiring.prompts
    val translator = wiring.translator
    val state by tab.state.collectAsStateWithLifecycle()
    val parts = wiring.parts
    // The vault supplies the picker flag, its own line, the fill state and their callbacks, which
    // both branches below use.
    val page = rememberPageVault(wiring, tab, state, onNavigate)
    if (page.picker) {
        val url = state.url.toHttpUrlOrNull()
        // Internal PDF pages offer no site; IP hosts stand as they are.
        val site = if (url == null || url.host == "pdf.viewer.example") null else url.topPrivateDomain() ?: url.host
        LivePicker(
            wiring = wiring,
            pick = page.pick, close = page.closePicker,
            site = site,
            onSave = remember(page) { {
                page.closePicker()
                onPickerDone?.invoke()
            } },
        )
        // Returning here skips every state, effect and handler below, including the BackHandler,
        // for as long as the picker shows.
        return
    }
    val shells = LocalShellSheet.current
    // Both values are keyed on tab.id with rememberSaveable, so switching tabs resets them while a
    // configuration change keeps them.
    val pressed = rememberSaveable(tab.id) { mutableStateOf<String?>(null) }
    val menu = rememberSaveable(tab.id) { mutableStateOf(false) }
    val activity = LocalActivity.current
    val context = LocalContext.current
    // A page the shield failed stays blocked until the user chooses to continue.
    val warning = (state.shield as? Shield.Failed)?.takeUnless { it.continued }

    // Each new non-null startUrl closes find, hands the URL to the tab and reports it loaded. A
    // null startUrl does nothing.
    LaunchedEffect(startUrl) {
        if (startUrl != null) {
            pressed.value = null
            tab.ready(startUrl)
            onLoaded?.invoke()
        }
    }

    val shown by translator.shown.collectAsStateWithLifecycle()
    val languages by translator.detectedLanguages.collectAsStateWithLifecycle()
    val jobs by parts.tasks.tasks.collectAsStateWithLifecycle()
    val translation = shown[tab.id]
    val detected = languages[tab.id]
    val removed = wiring.videos.deletes.collectAsStateWithLifecycle().value
    // Only the newest deletion for this tab can produce a line. Older ones for the same tab are
    // ignored.
    val folded = removed.lastOrNull { it.tab == tab.id }

    // The handler is disabled while a shell sheet is showing, so back goes to the sheet instead.
    BackHandler(enabled = shells == null || !shells.showing) {
        // Back closes find first, then leaves a blocked page, then walks the tab's history.
        when {
            pressed.value != null -> pressed.value = null
            warning != null -> onBack()
            tab.canGoBack() -> tab.goBack()
            // Once history runs out, onShare runs if other tabs remain. Otherwise the activity's
            // task moves to the back instead of finishing.
            wiring.hasOtherTabs(tab) -> onShare()
            else -> activity?.moveTaskToBack(true)
        }
    }

    val shownHost = Uri.parse(state.failed?.url ?: state.url).host?.removePrefix("www.")
        ?: shownAddress(state.url)

    val translatedNow = translation != null && translator.translatedNow(tab)
    val translatedShown = remember(tab.id) { mutableStateOf(false) }
    // The effect runs after composition and the state is keyed on tab.id, so "Translated from"
    // appears one recomposition later and starts false on each tab.
    LaunchedEffect(translatedNow) { translatedShown.value = translatedNow }

    val job = jobs.lastOrNull { it.tab == tab.id }
    // This counts as translating only while the translation is working, reports zero batches and
    // has not failed.
    val translating = translation != null && translation.working && translation.batches == 0 && !translation.failed

    // The translation's own source language wins over the detected one.
    val from = translation?.from ?: detected
    // "es" reads as "Spanish".
    val language = from?.let { tag ->
        Locale.forLanguageTag(tag).getDisplayLanguage(Locale.ENGLISH).ifBlank { tag }
    }

    val title = if (state.failed != null) shownHost else state.title.ifBlank { shownAddress(state.url) }
    val eyebrow = PublicSuffixSites.site(state.failed?.url ?: state.url) ?: shownHost
    // A task's need comes first, then its current step, then translation progress, failure or
    // success, then the private label, and finally the host. A private tab translating from "es"
    // therefore reads "Translating from Spanish".
    val status = job?.needs ?: when {
        job != null -> job.doing
        translating -> if (language != null) "Translating from $language" else "Translating"
        translation != null && translation.failed -> "Couldn't translate"
        translatedShown.value && language != null -> "Translated from $language"
        tab.private -> "Private \u00b7 $shownHost"
        else -> shownHost
    }
    // The private glyph is shown only when no task or translation is busy.
    val cues = if (tab.private && job == null && !translating) listOf(SmallIcon.Glyph()) else emptyList()

    val rowUi = PageRowUi(
        title,
        eyebrow,
        status,
        cues,
        job != null || translating,
        job?.needs == null && (job != null || translating),
        when {
            job?.needs != null -> "Open"
            job != null || translating -> "Stop"
            translation != null && translation.failed -> "Retry"
            else -> null
        },
        if (state.progress < 100 && state.failed == null) state.progress / 100f else null,
        tab.private,
    )

    val openTasks: () -> Unit = remember(parts) { { parts.openTasks() } }
    val openSheet: () -> Unit = remember(shells) { { shells?.open() } }
    val closeSheet: () -> Unit = remember(shells) { { shells?.close() } }
    val stopPage: () -> Unit = remember(tab) { { tab.stop() } }
    // The key includes everything the lambda reads, so no stale job or translation is captured.
    // Its branches match the action label, so "Open", "Stop" and "Retry" do what they say, and
    // when there is no label no branch fires.
    val taskAction: () -> Unit = remember(job, parts, translating, wiring, tab, translation) {
        {
            when {
                job?.needs != null -> parts.tasks.open(job)
                job != null -> parts.tasks.stop(job)
                translating -> wiring.translator.stop(tab)
                translation != null && translation.failed -> wiring.translator.retry(tab)
            }
        }
    }
    val setBandSide = remember(settings) { settings::setBandTabLeft }

    val question = prompts.question.collectAsStateWithLifecycle()
    // The app ask only shows on the tab it belongs to. The general question is not filtered by
    // tab.
    val appAsk = prompts.appQuestion.collectAsStateWithLifecycle().value?.takeIf { it.tab == tab.id }
    val notice = prompts.notice.collectAsStateWithLifecycle()

    val missed = state.missed
    val missedLine = if (missed != null) {
        LineState(
            "$shownHost has no such page", "search_off", "Find it on $shownHost", LineKind.Need,
            "Folio guessed the address for \u201c$missed\u201d",
        )
    } else null
    // When signIn is set, the vault's line goes to its own slot, and the identity check below
    // keeps it out of the main line.
    val signInLine = page.line?.takeIf { page.signIn }

    val asking = question.value
    val promptLine = if (asking == null) null else {
        val origin = asking.origin
        // Kinds are lowercased with Locale.ROOT, so the text does not change with the device
        // locale.
        val label = remember { { kind: Any? -> kind.toString().lowercase(Locale.ROOT) } }
        LineState(
            "${asking.kinds.joinToString(" and ", transform = label)} for ${Uri.parse(origin).host ?: origin}",
            "lock_open", "Allow", LineKind.Need,
        )
    }
    // One line at a time: a question first, then the app ask, the vault, a missed page, a video, a notice.
    val line = promptLine
        ?: appAsk?.let { LineState("Open in ${it.app.name}?", "open_in_new", "Open app", LineKind.Need) }
        ?: page.line?.takeIf { it !== signInLine }
        ?: missedLine
        ?: folded?.let { videoLine(it) }
        ?: notice.value?.let { LineState(it, "download") }

    // The site name to search for when the page failed to load.
    val searchName = state.failed?.let { PublicSuffixSites.site(it.url) }
        ?.substringBefore('.')?.replaceFirstChar { it.uppercase() }

    val density = LocalDensity.current
    // The band's pixel sizes come from the density at first composition and are rebuilt only when
    // the tab changes.
    val slide = remember(tab.id) {
        with(density) { BandSlide(48.dp.roundToPx(), 24.dp.roundToPx(), 32.dp.roundToPx()) }
    }
    val bandOpen = remember(tab.id) { mutableStateOf(false) }
    val slideIn: () -> Unit = remember(slide, bandOpen) { { slide.reset(); bandOpen.value = true } }
    // The band slides back in whenever the documents, the URL or the find state change.
    LaunchedEffect(tab.documents, state.url, pressed.value) { slideIn() }
    val bandLeft by settings.bandTabLeft.collectAsStateWithLifecycle()
    val frames = remember { mutableIntStateOf(0) }
    // The height that onFrames reports goes into frames, so a new height or live state runs
    // keepLive again.
    LaunchedEffect(tab.id, state.live, frames.intValue) { tab.keepLive(state.live, frames.intValue) }

    val query = pressed.value
    val find = if (query != null) {
        val found = state.found
        FindUi(
            query,
            if (found == null) "Finding\u2026"
            else if (found.second == 0) "None on this page"
            else "${found.first + 1} of ${found.second} on this page",
        )
    } else null

    val failure = state.failed
    val error = if (failure != null) {
        val reason = failure.reason
        // Reasons are matched by substring, and the offline case is checked before the name lookup
        // cases.
        val text = when {
            reason.contains("INTERNET_DISCONNECTED") -> "Can't load $shownHost while the phone is offline"
            reason.contains("NAME_NOT_RESOLVED") || reason.contains("ADDRESS_INVALID") -> "Can't find $shownHost"
            else -> "Can't reach $shownHost"
        }
        LoadErrorUi(
            if (failure.guessed) "$text. Folio guessed this address" else text,
            searchName?.let { "Search for $it" },
        )
    } else null

    // Only a failure the user has not continued past produces the warning. menu.value opens its
    // details.
    val warningUi = warning?.let {
        WarningState(
            it.reason,
            listOf(
                if (it.safeBrowsing) "Google Safe Browsing lists this page as unsafe"
                else "Folio's AI check failed this page"
            ),
            menu.value,
        )
    }

    val background = state.background
    val pageState = PageState(
        rowUi,
        find,
        signInLine,
        line,
        page.fill,
        warningUi,
        error,
        state.collapsed,
        bandOpen.value && state.shield !is Shield.Failed,
        bandLeft,
        state.underControls,
        if (background != null && state.failed == null) Color(background) else null,
    )

    val pictures = PagePictures(
        openTasks,
        openSheet,
        closeSheet,
        stopPage,
        remember(tab, slideIn) { { tab.showDocuments(); slideIn() } },
        taskAction,
        setBandSide,
    )

    // An empty query opens the find bar, and because it changes pressed, it also slides the band
    // in.
    val startFind: () -> Unit = remember(pressed, parts) { { parts.closeMenus(); pressed.value = "" } }
    val findText = remember(tab) { tab::find }
    val closeFind: () -> Unit = remember(tab, pressed) { { tab.clearFind(); pressed.value = null } }
    // A new processor is built on every composition from the three find callbacks.
    val processor = EmojiProcessor(startFind, findText, closeFind)

    // A tap on the line answers whatever the line is asking.
    val tapLine = {
        val asked = question.value
        when {
            asked != null -> wiring.prompts.allow(asked)
            appAsk != null -> wiring.prompts.openApp(appAsk)
            // The missed text is searched if present, with the host as the fallback.
            missedLine != null && line === missedLine -> wiring.search(tab, state.missed ?: shownHost)
            page.line != null && line === page.line -> page.onLine()
            folded != null -> wiring.videos.open(folded)
        }
    }
    val dismissLine = {
        val asked = question.value
        when {
            asked != null -> wiring.prompts.deny(asked)
            appAsk != null -> wiring.prompts.dismissApp(appAsk)
            missedLine != null && line === missedLine -> tab.clearMissed()
            // For the vault's line, dismiss runs the same onLine as tap does.
            page.line != null && line === page.line -> page.onLine()
            folded != null -> wiring.videos.dismiss(folded)
        }
    }

    // The tab is closed before onBack runs.
    val closePage: () -> Unit = remember(tab, wiring, onBack) { { wiring.closeTab(tab); onBack() } }
    val toggleDetails: () -> Unit = remember(menu) { { menu.value = !menu.value } }
    // The details menu is folded first, so it starts closed if a warning shows again.
    val continueAnyway: () -> Unit = remember(tab, menu) { { menu.value = false; tab.continueAnyway() } }
    val searchSite: () -> Unit = remember(searchName, wiring, tab) {
        { if (searchName != null) wiring.search(tab, searchName) }
    }
    val retry = remember(tab) { tab::reload }
    val onFrames: (Int) -> Unit = remember { { height -> frames.intValue = height } }

    PageScreen(
        pageState,
        pictures,
        processor,
        tapLine,
        page.onLine,
        dismissLine,
        page.onLineAction,
        page.onLine,
        page.onFill,
        page.onPicker,
        closePage,
        toggleDetails,
        continueAnyway,
        searchSite,
        retry,
        onFrames,
    ) {
        PageBand(wiring, tab, slide, bandOpen, state.live)
    }

    val dialog = state.dialog
    // The dialog is drawn after PageScreen, so it sits above it. Its answer callback is remembered
    // per tab.
    if (dialog != null) {
        PageDialogBox(dialog, remember(tab) { tab::answer })
    }
}
