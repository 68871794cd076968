/*
 * LiveThingsKt builds the Things sheet's model and actions under the names it was written with;
 * these adapters hand them on in the shapes the screens' PageThings takes. The page's site is the
 * sheet's lead and its host the line under the title; the address opens the editor at the host's
 * end. The editor's Go opens a typed address (onOpen) and finds other words on the page (onFind).
 * What PageThings has no slot for (desktopFixed; onCopy's link copy is its onCopyLink, and
 * onOpenWith, onSave, onDuplicate have none) is dropped until it has one.
 */
package com.alvitec.app.ui

import com.alvitec.app.ui.screens.LanguageUi
import com.alvitec.app.ui.screens.ShieldUi
import com.alvitec.app.ui.screens.TEXT_SIZES
import com.alvitec.app.ui.screens.WrittenSource
import com.alvitec.core.browser.addressOf

/** A shield line under LiveThingsKt's names: [sf] is the glyph, [red] marks it bad. */
fun ShieldLine(sf: String, title: String, detail: String, red: Boolean) =
    com.alvitec.app.ui.screens.ShieldLine(sf, title, detail, red)

/** The translate pill with its language choices, which the pill keeps by code. */
fun PillUi(to: String, from: String, translated: Boolean, always: Boolean?, languages: List<LanguageUi>) =
    com.alvitec.app.ui.screens.PillUi(to, from, translated, always, ArrayList(languages.map { it.code }))

/** The sheet's model for a page ([domain] set) or a written page ([domain] null). */
fun ThingsUi(
    title: String, domain: String?, host: String, url: String = "", hostEnd: Int = 0,
    shield: ShieldUi? = null, pill: com.alvitec.app.ui.screens.PillUi? = null,
    pageSources: List<WrittenSource> = emptyList(), canForward: Boolean = false,
    zoom: Int, zoomSteps: List<Int> = TEXT_SIZES, desktop: Boolean? = null,
    desktopFixed: Boolean = false, video: Boolean = false, writing: Boolean,
) = com.alvitec.app.ui.screens.ThingsUi(
    title = title, site = domain, domain = host, address = url, pathFrom = hostEnd,
    shield = shield, pill = pill, sources = pageSources, canForward = canForward,
    textSize = zoom, textSizes = zoomSteps, desktop = desktop, video = video, turning = writing,
)

/** The sheet's actions; the settings are the AlviTec mark's action, a source opens by its URL. */
fun ThingsActions(
    onCopy: () -> Unit = {}, onOpen: (String) -> Unit = {}, onFind: (String) -> Unit = {},
    onOpenWith: () -> Unit, onSave: () -> Unit, onZoom: (Int) -> Unit,
    onDesktop: () -> Unit = {}, onCopyAddress: () -> Unit = {}, onShare: () -> Unit = {},
    onDuplicate: () -> Unit = {}, onPrint: () -> Unit = {}, onHomeScreen: () -> Unit = {},
    onVideo: () -> Unit = {}, onTranslate: () -> Unit = {}, onAlways: () -> Unit = {},
    onTo: (String) -> Unit = {}, onSource: (String) -> Unit = {},
    onBack: () -> Unit, onForward: () -> Unit = {}, onReload: () -> Unit = {},
    onClose: () -> Unit, onSettings: () -> Unit,
) = com.alvitec.app.ui.screens.ThingsActions(
    onCopyAddress = onCopyAddress, onGo = { typed -> addressOf(typed)?.let(onOpen) ?: onFind(typed) },
    onShare = onShare, onPrint = onPrint, onTextSize = onZoom, onDesktop = onDesktop, onCopyLink = onCopy,
    onHomeScreen = onHomeScreen, onVideo = onVideo, onTranslate = onTranslate, onAlways = onAlways,
    onLanguage = { onTo(it.code) }, onSource = { onSource(it.url) },
    onBack = onBack, onForward = onForward, onReload = onReload, onClose = onClose, onAlviTec = onSettings,
)
