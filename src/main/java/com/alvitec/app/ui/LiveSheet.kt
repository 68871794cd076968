/*
 * Builds the bottom sheet's content: the ask field, suggestion lines, history, pictures of open
 * pages, site tiles and a first-run start screen. LiveSheet reads the sheet state and several app
 * flows from Wiring. While the sheet hides, it keeps drawing the last state it showed. It picks
 * one body from history mode, typed words, first-run status and whether the keyboard makes the
 * layout compact. KeyboardFollow keeps the soft keyboard in step with the sheet's keyboard flag.
 * historyUi and lineUi turn model lines into rows whose clicks call back into the sheet part.
 * rememberAsset loads first-run pictures, and the measured content height is reported through
 * onHeight.
 */
package com.alvitec.app.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imeAnimationTarget
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.alvitec.app.Wiring
import com.alvitec.app.ui.kit.AskField
import com.alvitec.app.ui.kit.GlyphLine
import com.alvitec.app.ui.kit.GlyphState
import com.alvitec.app.voice.ModelStatus
import com.alvitec.app.ui.kit.HandleSpace
import com.alvitec.app.ui.kit.KitType
import com.alvitec.app.ui.kit.LineGlyph
import com.alvitec.app.ui.kit.LineLead
import com.alvitec.app.ui.kit.PagePictureUi
import com.alvitec.app.ui.kit.SerifDisplay
import com.alvitec.app.ui.kit.SiteTileUi
import com.alvitec.app.ui.kit.Kit.SiteTiles
import com.alvitec.app.ui.kit.rememberSiteIcon
import com.alvitec.app.ui.screens.ExampleUi
import com.alvitec.app.ui.screens.HistoryLineUi
import com.alvitec.app.ui.screens.SheetFirstRun
import com.alvitec.app.ui.screens.SheetHistory
import com.alvitec.app.ui.screens.SheetLineUi
import com.alvitec.app.ui.screens.SheetLines
import com.alvitec.app.ui.screens.SheetStart
import com.alvitec.core.browser.Opener
import com.alvitec.core.browser.readableAddress
import com.alvitec.core.request.Lead
import com.alvitec.core.sheet.Line
import com.alvitec.core.sheet.Sheet
import com.alvitec.core.sheet.SheetState
import com.alvitec.core.trails.HistoryLine

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.launch

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Sites offered on the first-run screen, in display order. Each entry supplies the title, the site
 * used for its icon, the url opened on tap, and an asset name that rememberAsset loads as
 * firstrun/<asset>.jpg.
 */
val FIRST_RUN = listOf(
    FirstRunSite("earth: wind, weather, ocean", "nullschool.net", "https://earth.nullschool.net/", "earth"),
    FirstRunSite("OpenStreetMap", "openstreetmap.org", "https://www.openstreetmap.org/", "osm"),
    FirstRunSite("Internet Archive", "archive.org", "https://archive.org/", "archive"),
    FirstRunSite("Wikipedia", "wikipedia.org", "https://www.wikipedia.org/", "wikiportal"),
    FirstRunSite("Zooniverse", "zooniverse.org", "https://www.zooniverse.org/", "zooniverse"),
    FirstRunSite("LibriVox", "librivox.org", "https://librivox.org/", "librivox"),
)

/** Keeps the software keyboard in step with what the sheet asks for, and tells the sheet when the
 * keyboard went down on its own. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun KeyboardFollow(
    keyboard: Boolean,
    askFocus: FocusRequester,
    onKeyboard: (Boolean) -> Unit,
    onClosing: (Boolean) -> Unit,
) {
    val controller = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current
    val density = LocalDensity.current
    // The animation target is where the keyboard will end up, so imeUp turns true as soon as the
    // keyboard starts rising and false as soon as it starts falling, not when the animation ends.
    val imeUp = WindowInsets.imeAnimationTarget.getBottom(density) > 0
    // The keyboard effect below is keyed only on the flag, so it reads the keyboard's current
    // position through this state rather than the value captured when the effect launched.
    val latestImeUp = rememberUpdatedState(imeUp)
    // Records that the keyboard was seen up, so the first composition with the keyboard down does
    // not report a close that never happened.
    val opened = remember { mutableStateOf(false) }
    LaunchedEffect(imeUp) {
        // Any change in the keyboard's direction ends the closing phase that started when the
        // sheet asked to hide: the keyboard has either risen again or is now heading down.
        onClosing(false)
        if (imeUp) {
            opened.value = true
        } else if (opened.value) {
            opened.value = false
            // Reports the keyboard going down to the sheet. This also happens when the sheet
            // itself hid the keyboard, in which case the flag is already false.
            onKeyboard(false)
        }
    }
    // Also runs on first composition, so a sheet that opens with the flag set focuses the field
    // and raises the keyboard at once.
    LaunchedEffect(keyboard) {
        if (keyboard) {
            askFocus.requestFocus()
            controller?.show()
        } else {
            // Flags closing only if the keyboard is really up or rising, so LiveSheet leaves its
            // compact layout immediately instead of waiting for the keyboard inset to change.
            if (latestImeUp.value) onClosing(true)
            controller?.hide()
            focus.clearFocus()
        }
    }
}

/**
 * Draws the whole sheet from Wiring. onCamera is called after the sheet closes from the first-run
 * camera action, and onHeight receives the content height in pixels, capped at the sheet box
 * height.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LiveSheet(wiring: Wiring, onCamera: () -> Unit, onHeight: (Float) -> Unit) {
    // key ties an offer to its entry in the pictures map and to the page currently on screen, used
    // orders offers newest first, and ui is a composable lambda so icon lookups run only for
    // offers that are kept.
    data class Open(val key: String, val used: Long, val ui: @Composable () -> PagePictureUi)

    val pages = wiring.pages
    val sheetPart = wiring.sheetPart
    val bottomSheet = sheetPart.sheet
    val activity = LocalActivity.current
    val live by bottomSheet.state.collectAsStateWithLifecycle()
    // The last state the sheet was shown with; it stays drawn while the sheet hides.
    var lastShown by remember { mutableStateOf(SheetState(false, false)) }
    // Assigned during composition: while the live state is hidden, the sheet keeps drawing the
    // last shown state, so its content does not change while it animates away.
    if (live.shown) lastShown = live
    val sheet = lastShown
    val shown = live.shown
    // Refreshes the sheet's lines once each time shown turns true, not on every recomposition.
    LaunchedEffect(shown) {
        if (shown) bottomSheet.refresh()
    }
    val askFocus = remember { FocusRequester() }
    var keyboardClosing by remember { mutableStateOf(false) }
    val density = LocalDensity.current
    // The keyboard is on its way down: nothing left to animate to, but still on screen.
    val imeLeaving = WindowInsets.imeAnimationTarget.getBottom(density) == 0 &&
        WindowInsets.ime.getBottom(density) > 0
    val keyboard = sheet.keyboard
    val words = sheet.words
    val isPrivate = sheet.private
    val history = sheet.history
    // Compact only while the keyboard is wanted and neither closing nor sliding away, so the full
    // layout comes back as soon as the keyboard starts to fall.
    val compact = keyboard && !keyboardClosing && !imeLeaving
    // Back closes History only while the sheet is shown in History mode; in every other case this
    // handler is disabled and back goes elsewhere.
    BackHandler(shown && history) { bottomSheet.closeHistory() }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Remembered per scope so the same lambda is handed to rememberMic on every recomposition.
    val showMessage: (String) -> Unit = remember(scope) {
        { message: String -> scope.launch { snackbar.showSnackbar(message) } }
    }
    val mic = rememberMic(wiring, showMessage)
    // While the voice waits for its model, a tap says where the model stands (the mic tap,
    // RootFunction4 kind 1), asking for the mic through this launcher first.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { wiring.sheetPermission(it) }
    val micAsked = remember { BooleanArray(1) }
    val tabs by wiring.browser.tabs.collectAsStateWithLifecycle()
    val writtenFromTrail by sheetPart.written.pages.collectAsStateWithLifecycle()
    val pictures = sheetPart.pictures.getPictures().collectAsStateWithLifecycle()
    val over by sheetPart.shell.over.collectAsStateWithLifecycle()
    val changes by pages.changes.collectAsStateWithLifecycle()
    val available by wiring.updates.available.collectAsStateWithLifecycle()
    // Recomputed only when pages.changes emits; asking for a single entry is enough to tell
    // whether any history exists.
    val noHistory = remember(changes) { pages.history(1).isEmpty() }
    // Nothing visited, opened or written yet.
    val starting = noHistory && tabs.none { it.opener == Opener.User } && writtenFromTrail.isEmpty()
    val tasks by wiring.parts.tasks.tasks.collectAsStateWithLifecycle()
    // Tabs owned by tasks are offered too, even when the user did not open them.
    val taskTabIds = tasks.mapNotNullTo(HashSet()) { it.tab }
    val tabOffers = tabs.filter { it.opener == Opener.User || it.id in taskTabIds }.map { tab ->
        val tabState = tab.state.value
        // Uses the registrable domain when OkHttp can find one and the bare host otherwise. The
        // named internal host gives null, as does an unparseable URL, and both fall to
        // Sheet.hostOf and then to an empty string.
        val host = tabState.url.toHttpUrlOrNull()?.let { url ->
            if (url.host != "pdf.alvitec.internal") url.topPrivateDomain() ?: url.host else null
        } ?: Sheet.hostOf(tabState.url) ?: ""
        val title = tabState.title.ifBlank { readableAddress(tabState.url) }
        // The key "tab-<id>" must match the key used for the pictures map, for the current page
        // and for the keep call below.
        Open("tab-${tab.id}", tab.lastUsed) {
            PagePictureUi(
                title, host,
                rememberSiteIcon(host, false),
                pictures.value["tab-${tab.id}"],
                {
                    // Closes the sheet before switching, using the tab state read when this offer
                    // was built.
                    bottomSheet.close()
                    wiring.browser.show(tab)
                },
            )
        }
    }
    // Only written pages marked open are offered as pictures.
    val keptOffers = writtenFromTrail.filter { it.open }.map { page ->
        Open("written-${page.id}", page.usedAt) {
            PagePictureUi(
                page.title, page.from,
                null,
                pictures.value["written-${page.id}"],
                {
                    bottomSheet.close()
                    sheetPart.shell.visit("written-${page.id}")
                },
            )
        }
    }
    val sorted = (tabOffers + keptOffers).sortedByDescending { it.used }
    // A tab on screen takes precedence over a written page; with neither, current is null and
    // nothing is filtered out.
    val current = over.tab?.let { "tab-$it" } ?: over.written?.let { "written-$it" }
    // While typing, the page already on screen is left out and only a few others stay.
    val offers = if (compact) sorted.filter { it.key != current }.take(3) else sorted
    val offerKeys = offers.map { it.key }
    // Keyed on the key list, so the picture store is told which pictures to keep only when the set
    // or order of offers changes.
    LaunchedEffect(offerKeys) {
        sheetPart.pictures.keep(offers.map { it.key })
    }
    val pictureUis = offers.map { it.ui() }
    // Recomputed only when pages.changes emits.
    val topSites = remember(changes) { pages.topSites() }
    val siteTiles = topSites.map { site ->
        SiteTileUi(
            site.site,
            rememberSiteIcon(site.site, false),
            {
                bottomSheet.close()
                sheetPart.open(site.site, sheet.private)
            },
        )
    }
    // The mic glyph follows the mic state. Muting or unmuting first dismisses any snackbar
    // showing, and the other states start the mic.
    val micGlyph = when (mic.state) {
        is MicState.Listening -> {
            val onMute: () -> Unit = remember(mic, scope, wiring) {
                {
                    scope.launch { snackbar.currentSnackbarData?.dismiss() }
                    mic.mute(wiring)
                }
            }
            LineGlyph("mic", "Mute the mic", GlyphState.Listening, onMute)
        }
        MicState.Muted -> {
            val onUnmute: () -> Unit = remember(mic, scope) {
                {
                    scope.launch { snackbar.currentSnackbarData?.dismiss() }
                    mic.unmute()
                }
            }
            LineGlyph("mic_off", "Turn the mic on", GlyphState.Off, onUnmute)
        }
        MicState.NoPermission -> LineGlyph("mic_off", "Let AlviTec hear you", GlyphState.Off, mic.start)
        is MicState.Waiting -> LineGlyph("mic", "Mic", GlyphState.Normal) {
            if (wiring.speechModel.status.value == ModelStatus.Ready) mic.start() else RootFunction4(1).also {
                it.slot0 = wiring; it.slot1 = { line: String? -> line?.let(showMessage) }; it.slot2 = micAsked
                it.slot3 = micPermission; it.slot4 = activity; it.slot5 = mutableStateOf(wiring.speechModel.status.value)
            }()
        }
        else -> LineGlyph("mic", "Mic", GlyphState.Normal, mic.start)
    }
    val historyGlyph = LineGlyph("history", "History", { bottomSheet.openHistory() })
    val downloadsGlyph = LineGlyph("download", "Downloads", {
        bottomSheet.close()
        sheetPart.openDownloads()
    })
    val passwordsGlyph = LineGlyph("key", "Passwords", {
        bottomSheet.close()
        sheetPart.openPasswords()
    })
    val privateGlyph = LineGlyph(
        "domino_mask", "Private page",
        if (isPrivate) GlyphState.Live else GlyphState.Normal,
        { bottomSheet.togglePrivate() },
    )
    val settingsGlyph = LineGlyph("settings", "Settings", {
        bottomSheet.close()
        sheetPart.openSettings()
    })
    // The glyph row shows in this order.
    val glyphs = listOf(historyGlyph, downloadsGlyph, passwordsGlyph, privateGlyph, micGlyph, settingsGlyph)
    val context = LocalContext.current
    // An update row exists only while a release is available. Its subtitle falls back to a fixed
    // line when the release has no notes.
    val update = available?.let { release ->
        SheetLineUi(
            "update",
            "Update to AlviTec ${release.versionName}",
            LineLead.Glyph("system_update"),
            release.notes ?: "Download and install it",
            false, false, null, null,
            { activity?.let { wiring.updates.install(it) } },
        )
    }
    val blank = words.isBlank()
    // The short layout needs no words, no History, no pictures and no compact mode, and must not
    // be a first run. A private sheet counts too, because private mode suppresses the first-run
    // screen.
    val empty = blank && !history && (!starting || isPrivate) && !compact && pictureUis.isEmpty()
    // Updated on every layout pass; it caps the height reported through onHeight.
    val boxHeight = remember { mutableStateOf(0f) }
    val handlePx = with(density) { HandleSpace.dp.toPx() }
    Box(Modifier.fillMaxSize().onGloballyPositioned { boxHeight.value = it.size.height.toFloat() }) {
        // Compact mode pads to the keyboard's final height at once, so the lines jump above it.
        // Otherwise the padding follows the keyboard as it animates.
        val keyboardInsets = if (compact) WindowInsets.imeAnimationTarget else WindowInsets.ime
        val keyboardBottom = keyboardInsets.getBottom(density)
        val bottomPadding = with(density) {
            // The keyboard covers the navigation bar, so the larger of the two bottoms is enough
            // padding.
            max(keyboardBottom, WindowInsets.navigationBars.getBottom(density)).toDp()
        }
        Column(Modifier.fillMaxSize().padding(top = HandleSpace.dp, bottom = bottomPadding + 24.dp)) {
            // Composed only while shown. Hiding removes its effects, and showing again relaunches
            // them with the current keyboard flag.
            if (shown) {
                KeyboardFollow(sheet.keyboard, askFocus, bottomSheet::keyboard, { keyboardClosing = it })
            }
            if (empty) {
                Column(
                    Modifier.weight(1f).fillMaxWidth()
                        .onGloballyPositioned { onHeight(min(boxHeight.value, handlePx + it.size.height)) },
                ) {
                    GlyphLine(glyphs)
                    if (update != null) SheetLines(listOf(update), false)
                    Box(
                        Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "Type or say what you want.",
                            color = MaterialTheme.colorScheme.onSurface,
                            textAlign = TextAlign.Center,
                            style = KitType.Value.copy(fontFamily = SerifDisplay),
                        )
                    }
                }
            } else {
                Box(
                    Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = if (compact) Alignment.BottomStart else Alignment.TopStart,
                ) {
                    Column(
                        Modifier.fillMaxWidth()
                            .onGloballyPositioned {
                                // Uses the bottom of the scroll container within its box plus the
                                // handle space, again capped at the box height.
                                onHeight(min(boxHeight.value, handlePx + it.boundsInParent().bottom))
                            }
                            .verticalScroll(rememberScrollState())
                            .padding(bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        if (history) {
                            // Rebuilt when pages change or the written pages change.
                            val historyLines = remember(changes, writtenFromTrail) {
                                wiring.history.lines(writtenFromTrail)
                            }
                            val found = if (!blank) historyLines.filter { it.found(words) } else historyLines
                            // Read once so every row's age is measured from the same moment.
                            val now = System.currentTimeMillis()
                            val lineUis = found.map { historyUi(it, now, wiring) }
                            // Tells an empty History apart from a search that found nothing.
                            val note = when {
                                historyLines.isEmpty() -> "Pages you visit show here."
                                found.isEmpty() -> "Nothing in History matches."
                                else -> null
                            }
                            SheetHistory(ArrayList(lineUis), note, { bottomSheet.closeHistory() })
                        } else if (!blank) {
                            // Draws the sheet's suggestion lines, highlighting the one equal to
                            // the marked line.
                            val lineUis = sheet.lines.map { lineUi(it, it == sheet.marked, wiring) }
                            SheetLines(lineUis, compact)
                        } else if (starting && !isPrivate) {
                            SheetStart(glyphs, update, emptyList(), true)
                            val examples = listOf(
                                ExampleUi("youtube", "Go to a site") { bottomSheet.edit("youtube") },
                                ExampleUi("100 US dollars in euros", "Ask") { bottomSheet.ask("100 US dollars in euros") },
                                ExampleUi("Compare Kindle and Kobo", "Write a page") { bottomSheet.write("Compare Kindle and Kobo") },
                            )
                            SheetFirstRun(
                                examples,
                                {
                                    bottomSheet.close()
                                    onCamera()
                                },
                                FIRST_RUN.map { site ->
                                    PagePictureUi(
                                        site.title, site.site,
                                        rememberSiteIcon(site.site, false),
                                        rememberAsset(context, site.asset),
                                        {
                                            bottomSheet.close()
                                            sheetPart.open(site.url, false)
                                        },
                                        null,
                                        false,
                                    )
                                },
                            )
                        } else {
                            // Compact mode drops the glyph row and update row and keeps only the
                            // few offers chosen above.
                            SheetStart(if (!compact) glyphs else null, if (compact) null else update, pictureUis, !compact)
                        }
                    }
                }
            }
            // Site tiles show only while nothing is typed and History is closed.
            if (blank && !history && siteTiles.isNotEmpty()) {
                Box(Modifier.padding(bottom = 16.dp)) {
                    SiteTiles(siteTiles)
                }
            }
            val placeholder = when {
                history -> "Find in History"
                isPrivate -> "Search or go to a site privately"
                else -> "Ask, search or go to a site"
            }
            // go receives the state that is drawn, which while hiding is the last shown state.
            AskField(sheet.words, bottomSheet::type, Modifier, placeholder, askFocus, 4, { bottomSheet.go(sheet) })
        }
        // Snackbars sit above the navigation bar or the keyboard, whichever is taller, plus 96 dp.
        SnackbarHost(
            snackbar,
            Modifier.align(Alignment.BottomCenter)
                .windowInsetsPadding(WindowInsets.navigationBars.union(WindowInsets.ime))
                .padding(bottom = 96.dp),
        ) { Snackbar(it) }
    }
}

/**
 * Turns a history entry into a row. Page rows open their url in a normal, non-private sheet and
 * forget the entry on removal; written rows visit the written page and delete it on removal.
 */
@Composable
fun historyUi(line: HistoryLine, now: Long, wiring: Wiring): HistoryLineUi {
    val sheetPart = wiring.sheetPart
    return when (line) {
        is HistoryLine.Page -> HistoryLineUi(
            "page:${line.site}|${line.title}|${line.url}",
            line.title.ifBlank { readableAddress(line.url) },
            Sheet.hostOf(line.url) ?: "",
            LineLead.Site(line.site, rememberSiteIcon(line.site, false)),
            age(line.at, now),
            false,
            { sheetPart.open(line.url, false) },
            { LivePageLambda(22, line, wiring)() },
        )
        is HistoryLine.Written -> HistoryLineUi(
            "written:${line.page.id}",
            line.page.title,
            line.page.from,
            LineLead.Logo,
            age(line.page.usedAt, now),
            true,
            { sheetPart.shell.visit("written-${line.page.id}") },
            { sheetPart.written.close(line.page.id, true) },
        )
    }
}

@Composable
fun lineUi(line: Line, marked: Boolean, wiring: Wiring): SheetLineUi {
    val bottomSheet = wiring.sheetPart.sheet
    // Remembered per line so each row keeps a stable click lambda across recompositions.
    val onClick: () -> Unit = remember(bottomSheet, line) { { bottomSheet.pick(line) } }
    return when (line) {
        is Line.Open -> SheetLineUi(
            line.key, line.title,
            LineLead.Site(line.site, rememberSiteIcon(line.site, false)),
            line.site, marked, false, null, null, onClick,
        )
        is Line.Visited -> SheetLineUi(
            line.key, line.title.ifBlank { readableAddress(line.url) },
            LineLead.Site(line.site, rememberSiteIcon(line.site, false)),
            line.site, marked, false, null, null, onClick,
        )
        is Line.Written -> SheetLineUi(line.key, line.title, LineLead.Logo, line.from, marked, false, null, null, onClick)
        is Line.Shortcut -> SheetLineUi(
            line.key, line.offer.title, LineLead.Glyph(line.offer.icon.orEmpty()), null, marked, false,
            "Remove", { bottomSheet.removeShortcut(line) }, onClick,
        )
        is Line.Thing -> SheetLineUi(
            line.key, line.match.title,
            LineLead.Glyph((line.match.lead as? Lead.Icon)?.name ?: "settings"),
            line.match.meta?.ifBlank { null }, marked, false, null, null, onClick,
        )
        is Line.Address -> SheetLineUi(
            line.key, "Open ${line.shown}", LineLead.Glyph("open_in_browser"), null, marked, false, null, null, onClick,
        )
        is Line.Feedback -> SheetLineUi(
            "feedback", "Write feedback", LineLead.Glyph("rate_review"), line.words.ifEmpty { null },
            marked, false, null, null, onClick,
        )
        is Line.OnPage -> SheetLineUi(
            "onpage", line.word, LineLead.Glyph("search"),
            if (line.count == 1) "1 on this page" else "${line.count} on this page",
            marked, false, null, null, onClick,
        )
        is Line.Search -> SheetLineUi(
            "search", "Search ${line.provider}", LineLead.Glyph("search"), null, marked, false,
            if (line.site != null) "Only this site" else null, { bottomSheet.searchSite(line) }, onClick,
        )
        is Line.Ask -> SheetLineUi(
            "ask", "Ask AlviTec", LineLead.Mark, line.off, marked, line.off != null, null, null, onClick,
        )
    }
}

@Composable
fun rememberAsset(context: Context, name: String): androidx.compose.ui.graphics.ImageBitmap? {
    return (androidx.compose.runtime.remember(name) {
        runCatching {
            context.assets.open("firstrun/$name.jpg").use { android.graphics.BitmapFactory.decodeStream(it)?.asImageBitmap() }
        }.getOrNull()
    })
}
