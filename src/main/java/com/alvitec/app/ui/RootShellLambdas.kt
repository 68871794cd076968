/*
 * Small steps called from the root shell UI, each doing one job. They point the page-picture sheet
 * at the activity window, detect a text's language, cache site icons, resolve picture URLs, push
 * the footer height to the page, prune navigation and look up videos. They keep no state of their
 * own. They read and write the MutableState, Navigator and bridge objects passed in, so the caller
 * decides when and in what order they run.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import com.alvitec.app.Wiring
import com.alvitec.app.browser.PageBridge
import com.alvitec.core.translate.Translator
import com.alvitec.core.vault.ItemMeta
import com.alvitec.core.vault.SignInLine
import com.alvitec.core.vault.Vault
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Both casts assume the sheet part's method is a PagePictures, or they throw. The covered lambda
 * reads whether the sheet stands at its full top, hiding the page, on every call, so later changes to the sheet state are seen without calling
 * this again.
 */
internal suspend fun shellSheetColorFromActivity(wiring: Wiring, activity: android.app.Activity?, st: com.alvitec.app.ui.kit.ShellSheetState) {
    val sh = wiring.sheetPart
    (sh.method as PagePictures).window = activity?.window
    (sh.method as PagePictures).covered = { st.stop == com.alvitec.app.ui.kit.SheetStop.Full }
}

internal fun detectLocaleLanguage(phoneRegion: com.alvitec.app.system.PhoneRegion, s: String) = runCatching {
    val cm = phoneRegion.context.getSystemService(android.view.textclassifier.TextClassificationManager::class.java)!!
    val res = cm.textClassifier.detectLanguage(android.view.textclassifier.TextLanguage.Request.Builder(s).build())
    // Takes the locale hypothesis with the highest confidence. It is kept only at 0.7 or above, so
    // a best score of 0.65 gives null. Any exception from the classifier service also gives null.
    val best = (0 until res.localeHypothesisCount).map { res.getLocale(it) }
        .maxByOrNull { res.getConfidenceScore(it) }
    best?.takeIf { res.getConfidenceScore(it) >= 0.7f }?.language?.let(Translator::base)
}.getOrNull()

internal fun rememberSiteIconWidth(siteIcons: com.alvitec.app.browser.SiteIcons, raw: android.graphics.Bitmap, s: String) {
    val k = com.alvitec.app.browser.SiteIcons.key(s)
    // Checks the in-memory cache before reading from disk. The icon is replaced only when none is
    // stored or the new raw bitmap is wider: a stored width of 32 against a raw width of 64 stores
    // the scaled 64 one.
    val already = siteIcons.memory[k]?.width ?: siteIcons.read(k)?.width
    if (already == null || already < raw.width) siteIcons.keep(k, siteIcons.scaled(raw))
}

internal suspend fun pictureForGot(pictureFetcher: com.alvitec.app.custom.PictureFetcher, imageUrl: String, sourceUrl: String): Any? {
    return when (val g = com.alvitec.app.custom.PictureFetcher.get(pictureFetcher, imageUrl, sourceUrl)) {
        null -> null
        is com.alvitec.app.custom.PictureFetcher.Got.Picture -> g.file
        is com.alvitec.app.custom.PictureFetcher.Got.Page -> g.picture?.let {
            (com.alvitec.app.custom.PictureFetcher.get(pictureFetcher, it, g.url) as? com.alvitec.app.custom.PictureFetcher.Got.Picture)?.file
        }
    }
}

internal fun importBackup(wiring: Wiring, dirs: Map<String, Any?>) = runCatching { wiring.backup.import(dirs) }

internal fun <T> clearSignInLine(line: MutableState<SignInLine.Working?>, signinLine: MutableState<SignInLine.Working?>, status: MutableState<T?>) {
    // signinLine is cleared only when line is already empty, but status is always reset.
    if (line.value == null) signinLine.value = null
    status.value = null
}

/**
 * Packages with no icon, or whose drawable fails to convert to a bitmap, are left out of the map.
 */
internal fun iconsFor(wiring: com.alvitec.app.Wiring, pkgs: Set<String>) = pkgs.mapNotNull { p -> wiring.apps.icon(p)?.let { d -> runCatching { d.toBitmap().asImageBitmap() }.getOrNull()?.let { p to it } } }.toMap()

internal fun pushFootSection(lastFootApplied: MutableIntState, liveP: com.alvitec.core.browser.Tab, st: MutableState<com.alvitec.core.browser.TabState>) {
    // Acts only for a live tab with a positive footer height. A tab with no engine returns without
    // doing anything.
    if (st.value.live && lastFootApplied.intValue > 0) {
        val bridge = (liveP.engine ?: return).bridge
        val args = JsonObject(mapOf("h" to JsonPrimitive(lastFootApplied.intValue)))
        // Only the top frame is told, and only when the height changed
        if (args != bridge.footArgs) {
            // Storing the args before posting means a second call with the same height sends
            // nothing.
            bridge.footArgs = args
            bridge.frames.values.firstOrNull { it.top }?.proxy?.postMessage(PageBridge.footMessage(args))
        }
    }
}

internal suspend fun totpFor(vault: Vault, it: ItemMeta) = runCatching { vault.open(it.id).totp }.getOrNull()

internal fun openWhenWritten(written: com.alvitec.core.shell.WrittenPage?, saveReady: MutableState<Boolean>, back: () -> Unit) {
    // An open written page marks the save as ready. Otherwise, if the save was already ready, the
    // screen goes back.
    if (written != null && written.open) saveReady.value = true else if (saveReady.value) back()
}

internal fun saveBitmapWebp(pagePictures: PagePictures, name: String, bitmap: android.graphics.Bitmap) {
    val f = pagePictures.file(name)
    // Lossy WEBP at quality 80 is written over whatever file the name maps to.
    f.outputStream().use { o -> bitmap.compress(android.graphics.Bitmap.CompressFormat.WEBP_LOSSY, 80, o) }
}

// While active, page entries stay in the stack only if their tab is private.
internal fun keepOnlyPrivateTabs(navigator: com.alvitec.core.navigation.Navigator, active: MutableState<Boolean>, wiring: com.alvitec.app.Wiring) {
    if (!active.value) return
    val before = navigator.top
    val state = navigator.state
    val kept = state.stack.filter { at ->
        when (at.screen) {
            // Page entries with no key, or whose tab the browser does not return, are dropped.
            // Other screens always stay.
            com.alvitec.core.navigation.Screen.Page -> at.key?.let(wiring.browser::tab)?.private == true
            else -> true
        }
    }
    navigator.state = state.copy(stack = kept)
    // reveal runs only when pruning changed the top entry.
    if (before != navigator.top) navigator.reveal()
}

internal fun openSheetWhenIdle(sheet: com.alvitec.core.shell.SheetPort, navigator: com.alvitec.core.navigation.Navigator, wiring: com.alvitec.app.Wiring) {
    // Opens the sheet only when no screen, browser tab, passwords view or sheet is showing.
    if (navigator.top == null && wiring.browser.shown.value == null && navigator.state.passwords == null && !sheet.shown.value) sheet.open(false)
}

internal fun focusAndShowKeyboard(searchFocus: androidx.compose.ui.focus.FocusRequester, kb: androidx.compose.ui.platform.SoftwareKeyboardController?) {
    // A failed focus request is ignored, so the keyboard is still asked to show.
    runCatching { searchFocus.requestFocus() }
    kb?.show()
}

internal fun verifyVault(vault: com.alvitec.core.vault.Vault, id: String, site: String) {
    vault.verify(id, site, if (site.startsWith("androidapp://")) site else "https://$site")
}

internal fun findVideo(
    source: com.alvitec.app.video.VideoSource,
    req: com.alvitec.app.video.VideoQuery,
    s: com.alvitec.core.browser.VideoSite,
) = try {
    source.find(req)
} catch (e: java.io.IOException) {
    android.util.Log.w("AlviTecVideo", "lookup failed", e)
    com.alvitec.app.video.Found.Failed().apply { why = "Couldn't reach ${s.name}; check the connection" }
} catch (e: Exception) {
    android.util.Log.w("AlviTecVideo", "lookup failed", e)
    com.alvitec.app.video.Found.Failed().apply { why = "Couldn't find the video on this page" }
}
