/*
 * Bundles the page-things screen's action callbacks into one holder, built in a single constructor
 * call. Actions a page may lack (copy address, desktop site, copy link, home screen, video,
 * translation, sources, forward, reload) default to doing nothing, so a caller passes only those
 * that apply; onShare, onPrint, onTextSize, onBack, onClose and onAlviTec have no default.
 */
package com.alvitec.app.ui.screens

/** One handler per action of the page-things screen. */
class ThingsActions(
    val onCopyAddress: () -> Unit = {},
    val onTyped: (String) -> Unit = {},
    val onGo: (String) -> Unit = {},
    val onShare: () -> Unit,
    val onPrint: () -> Unit,
    val onTextSize: (Int) -> Unit,
    val onDesktop: () -> Unit = {},
    val onCopyLink: () -> Unit = {},
    val onHomeScreen: () -> Unit = {},
    val onVideo: () -> Unit = {},
    val onTranslate: () -> Unit = {},
    val onAlways: () -> Unit = {},
    val onLanguage: (LanguageUi) -> Unit = {},
    val onSource: (WrittenSource) -> Unit = {},
    val onBack: () -> Unit,
    val onForward: () -> Unit = {},
    val onReload: () -> Unit = {},
    val onClose: () -> Unit,
    val onAlviTec: () -> Unit,
)
