/*
 * Builds the page actions sheet for a live browser tab and for a stored written page, and feeds it
 * live state. LivePageThings collects tab, translator, settings, wish and task flows as Compose
 * state. Its effects detect the language, look for a video and read desktop status, rerunning
 * whenever the tab's documents or URL change. From that state it derives the shield lines,
 * translation pill and language choices, then hands a ThingsUi and ThingsActions to PageThings.
 * LiveWrittenThings does the same from the written store. The helpers pin home-screen shortcuts
 * and pick flags and translation targets from the phone's locales.
 */
package com.alvitec.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.net.Uri
import android.os.LocaleList
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.alvitec.app.MainActivity
import com.alvitec.app.Wiring
import com.alvitec.app.system.UiEvent
import com.alvitec.app.custom.WrittenWiring
import com.alvitec.app.ui.kit.LocalShellSheet
import com.alvitec.app.ui.kit.SheetStop
import com.alvitec.app.ui.kit.rememberSiteIcon
import com.alvitec.app.ui.screens.LanguageUi
import com.alvitec.app.ui.screens.PageThings
import com.alvitec.app.ui.screens.PillUi
import com.alvitec.app.ui.screens.ShieldLine
import com.alvitec.app.ui.screens.ShieldLook
import com.alvitec.app.ui.screens.ShieldUi
import com.alvitec.app.ui.screens.ThingsActions
import com.alvitec.app.ui.screens.ThingsUi
import com.alvitec.app.ui.screens.WrittenSource
import com.alvitec.core.browser.Tab
import com.alvitec.core.browser.TabState
import com.alvitec.core.custom.Writer
import com.alvitec.core.security.Shield
import com.alvitec.core.security.SiteFindings
import com.alvitec.core.translate.Flags
import com.alvitec.core.translate.WishCondition
import com.alvitec.core.translate.WishDoes
import com.alvitec.core.translate.forget
import com.alvitec.core.translate.translate
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Appended after the phone's languages and the goal in translateChoices. An entry is kept only if
 * Flags.of gives it a flag, and repeats are dropped by distinct.
 */
val COMMON = listOf("", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "")

/** Wires the page's Things sheet to the live tab and the app's actions. */
@Composable
fun LivePageThings(
  wiring: Wiring, tab: Tab, onBack: () -> Unit, onClose: () -> Unit,
) {
  val translator = wiring.translator
  val privateTab = tab.private
  // The id keys the per-tab maps shown, detected and declaredTags. It also resets the remembered
  // video and desktop state when the sheet is composed for another tab.
  val id = tab.id
  // The tab's state as checkVideo reads it: the collected state's holder is a MutableState.
  val tabState = tab.state.collectAsStateWithLifecycle() as MutableState<TabState>
  val state by tabState
  val sheet = LocalShellSheet.current
  val ctx = LocalContext.current
  val parts = wiring.parts
  // Each flow is collected with the lifecycle, so the sheet recomposes when translations, detected
  // languages, the target language, wishes or tasks change.
  val shown by translator.shown.collectAsStateWithLifecycle()
  val detected by translator.detectedLanguages.collectAsStateWithLifecycle()
  val goal by wiring.settings.translateTo.collectAsStateWithLifecycle()
  val wishes by wiring.wishes.list.collectAsStateWithLifecycle()
  val tasks by parts.tasks.tasks.collectAsStateWithLifecycle()

  // The translation's own from overrides the detected one once a translation exists.
  // A page already in the language the reader reads is not "Translate from X" anything.
  val translation = shown[id]
  // A page detected as "de" while the goal is "de" gives null here. It then gets no pill unless a
  // translation already exists.
  val detectedFrom = detected[id]?.takeIf { it != goal }

  // Keyed on the tab's documents, so detection runs again for each new document and the previous
  // run is cancelled.
  LaunchedEffect(tab.documents) { wiring.translator.detect(tab) }
  // A post page of a known video service offers to download its video once the page shows one.
  val video = remember(id) { mutableStateOf(false) }
  // The video holder starts false for each tab id and is passed to checkVideo with the tab state.
  // The check restarts on each new document or URL.
  LaunchedEffect(tab.documents, state.url) { checkVideo(wiring, tab, tabState, video) }

  // Reset to false for each new URL and filled in later by the effect below, so it reads false
  // until desktopFixed answers.
  var desktopFixed by remember(id, state.url) { mutableStateOf(false) }
  LaunchedEffect(tab.documents, state.url) {
    desktopFixed = wiring.browser.desktopFixed(tab, state.url)
  }

  // topPrivateDomain turns "news.example.co.uk" into "example.co.uk" and falls back to the host
  // when no registrable domain exists. For the excluded viewer host or a non-http URL, the Uri's
  // host is used, or an empty string.
  val domain = state.url.toHttpUrlOrNull()?.takeUnless { it.host == "pdf.viewer.example" }
    ?.let { it.topPrivateDomain() ?: it.host }
    ?: Uri.parse(state.url).host.orEmpty()
  val icon = rememberSiteIcon(domain, !privateTab)
  val host = Uri.parse(state.url).host?.removePrefix("") ?: shownAddress(state.url)

  // Recomputed when the domain or shield state changes, so a stored AI verdict is read again after
  // a check ends. With no verdict row, passed is null; it is true only for the verdict "pass".
  val findings = remember(domain, state.shield) {
    val security = wiring.security
    val verdict = security.db.securityQueries.verdict(domain).executeAsOneOrNull()
    val saved = security.saved.saved(domain)
    SiteFindings(saved = saved, passed = verdict?.let { it.verdict == "pass" }, reason = verdict?.reason)
  }

  // The newest task that belongs to this tab.
  val line = tasks.lastOrNull { it.tab == id }

  val from = translation?.from ?: detectedFrom
  val pill = from?.takeIf { detectedFrom != null || translation != null }?.let { lang ->
    // The region of the tag the page declares, taken only when its language is the one shown.
    val region = translator.declaredTags[id]?.let { tag ->
      val subtags = tag.replace('_', '-').split(*charArrayOf())
      val language = subtags[0].lowercase(Locale.ROOT)
      // The country is the first later subtag made of two letters, uppercased. For subtags [zh,
      // Hant, TW] it is TW, since Hant has four letters. The region is kept only when the tag's
      // language equals the pill's language.
      val country = subtags.drop(1).firstOrNull { it.length == 2 && it.all(Char::isLetter) }
        ?.uppercase(Locale.ROOT)
      (language to country).takeIf { language == lang }?.second
    }
    // When no flag exists, a language shows as its uppercased code, so "xx" becomes "XX".
    // Translated is true only when a translation exists and is either showing now or still
    // working.
    PillUi(
      // With no region, flagOf takes one from the phone's locales.
      to = flagOf(goal, null) ?: goal.uppercase(Locale.ROOT), from = flagOf(lang, region) ?: lang.uppercase(Locale.ROOT),
      translated = translation != null && (translator.translatedNow(tab) || translation.working),
      // A private tab has no always switch.
      always = if (privateTab) null else wishes.any { it.does == WishDoes.Translate && it.condition == WishCondition.Language(lang) },
      languages = translateChoices(goal),
    )
  }

  val url = state.url
  val schemeEnd = url.indexOf("://")
  val hostStart = if (schemeEnd >= 0) schemeEnd + 3 else 0
  val hostEnd = url.indexOfAny(charArrayOf(), hostStart).takeIf { it >= 0 } ?: url.length
  // Only an http scheme, in any letter case, counts as plain. https and other schemes do not.
  val plain = state.url.startsWith("http://", ignoreCase = true)
  val failed = state.shield as? Shield.Failed
  // Tells a Safe Browsing hit apart from an AI check failure. The two failures get different
  // shield lines below.
  val safeBrowsing = failed != null && failed.safeBrowsing

  // Puts a URI clip labelled with the page title. copyAddress below puts the same URL as plain
  // text. Both throw if the clipboard service is missing.
  fun copy() {
    ctx.getSystemService(ClipboardManager::class.java)!!
      .setPrimaryClip(ClipData.newRawUri(state.title, Uri.parse(state.url)))
  }

  fun copyAddress() {
    ctx.getSystemService(ClipboardManager::class.java)!!
      .setPrimaryClip(ClipData.newPlainText(state.title, state.url))
  }

  // Closes the sheet before the action runs.
  fun done(action: () -> Unit): () -> Unit = {
    sheet?.show(SheetStop.Closed)
    action()
  }

  // Actions built with done close the sheet first. onFind closes it by hand before searching.
  // Copy, zoom, desktop, share, translate, always, language choice and settings leave it open.
  // onDesktop turns desktop on when its state is false or null. onBack steps back in history, then
  // tries the opener tab, and only then calls onBack.
  PageThings(
    ThingsUi(
      title = state.title.ifBlank { shownAddress(state.url) },
      domain = domain, host = host, url = state.url, hostEnd = hostEnd,
      shield = ShieldUi(
        look = when {
          // Failure is checked before plain http, so a failed http page shows Bad rather than
          // Warning.
          failed != null -> ShieldLook.Bad
          plain -> ShieldLook.Warning
          else -> ShieldLook.Safe
        },
        lines = buildList {
          // The connection line always comes first and depends only on whether the scheme is http.
          add(if (plain) ShieldLine(
            sf = "no_encryption", title = "Not a secure connection",
            detail = "What you send to $host can be read on the way. Don't enter a password or card here.", red = true,
          ) else ShieldLine(
            sf = "lock", title = "Secure connection",
            detail = "What you send to $host can't be read on the way.", red = false,
          ))
          // The second line is always present and reports Safe Browsing. A hit shows the failure's
          // reason as its detail.
          add(if (failed != null && safeBrowsing) ShieldLine(sf = "", title = "On Google's list of unsafe sites", detail = failed.reason, red = true)
            else ShieldLine(sf = "", title = "Not on Google's list of unsafe sites", detail = "Google Safe Browsing checks every page you open.", red = false))
          // The third line is always present and reflects whether a login is saved for the domain.
          add(if (findings.saved) ShieldLine(sf = "key", title = "You have a saved login for this site", detail = "Lumora fills it only here, never on a look-alike.", red = false)
            else ShieldLine(sf = "key", title = "No saved login for this site", detail = "Lumora fills a login only on the sites it was saved for.", red = false))
          val reason = findings.reason
          // An optional fourth line, tried in this order: a running check, a failure not from Safe
          // Browsing, then the stored verdict. With no verdict and no failure, nothing is added.
          when {
            state.shield == Shield.Checking -> add(ShieldLine(sf = "pending", title = "Lumora's AI check is looking at this page", detail = "It looks at a site new to you that asks for a login, payment or personal details.", red = false))
            failed != null && !safeBrowsing -> add(ShieldLine(sf = "", title = "Lumora's AI check failed this site", detail = failed.reason, red = true))
            findings.passed == true -> add(ShieldLine(sf = "verified_user", title = "Lumora's AI check passed this site", detail = reason ?: "It found nothing that copies a site you use.", red = false))
            findings.passed == false -> add(ShieldLine(sf = "", title = "Lumora's AI check failed this site", detail = reason ?: "", red = true))
          }
        },
      ),
      pill = pill,
      canForward = state.canForward,
      zoom = state.zoom, desktop = state.desktop,
      desktopFixed = desktopFixed,
      video = video.value,
      writing = line != null,
    ),
    ThingsActions(
      onCopy = ::copy,
      onOpen = { parts.open(it) },
      onFind = { text: String -> sheet?.show(SheetStop.Closed); wiring.browser.find(tab, text) },
      onOpenWith = done { ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW, Uri.parse(state.url)), null)) },
      onSave = done { wiring.browser.save(tab) },
      onZoom = { zoom: Int -> tab.zoom(zoom) },
      onDesktop = { tab.desktop(state.desktop != true) },
      onCopyAddress = ::copyAddress,
      onShare = {
        ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
          // Shares the URL as plain text with the host as its title.
          type = "text/plain"
          putExtra(Intent.EXTRA_TEXT, state.url)
          putExtra(Intent.EXTRA_TITLE, host)
        }, null))
      },
      onDuplicate = done { wiring.browser.duplicate(tab) },
      onPrint = done { wiring.appCommands.sent.tryEmit(UiEvent.Print(tab)) },
      onHomeScreen = done { pinShortcut(ctx, state.url, state.title.ifBlank { host }) },
      onVideo = done { wiring.videos.start(tab, silent = false) },
      onTranslate = { if (pill?.translated == true) wiring.translator.showOriginal(tab) else wiring.translator.translate(tab) },
      onAlways = {
        if (from != null) {
          // Only runs when a source language is known. The wish matches pages in that language.
          val language = WishCondition.Language(from)
          // Toggles the wish: if the pill shows always on, it is forgotten, otherwise a translate
          // wish is added for this tab.
          if (pill?.always == true) wiring.wishes.forget(language) else wiring.wishes.translate(language, tab)
        }
      },
      onTo = wiring.settings::setTranslateTo,
      onBack = done { if (!tab.env.live(tab).step(-1) && !wiring.browser.backToOpener(tab)) onBack() },
      onForward = done { tab.env.live(tab).step(1) },
      onReload = done { tab.reload() },
      onClose = done { wiring.browser.close(tab); onClose() },
      onSettings = { parts.openSettings() },
    ),
  )
}

/** The Things sheet for a written page. */
@Composable
fun LiveWrittenThings(wiring: Wiring, id: String, onDismiss: () -> Unit) {
  val written = wiring.written
  val sheet = LocalShellSheet.current
  // The cast throws if parts.written is not a Writer.
  val pages by (wiring.parts.written as Writer).pages.collectAsStateWithLifecycle()
  val changes by written.store.changes.collectAsStateWithLifecycle()
  val size by written.textSizes.collectAsStateWithLifecycle()
  // Re-read when the saved copy does.
  val page = remember(id, changes) { written.store.get(id) } ?: return
  // Without a matching entry in pages, the host is empty and the page is not marked as writing.
  val settled = pages.firstOrNull { it.id == id }
  val ctx = LocalContext.current

  // Closes the sheet before the action runs.
  fun done(action: () -> Unit): () -> Unit = {
    sheet?.show(SheetStop.Closed)
    action()
  }

  // A text size of 120 is stored as "120". 100 removes the setting, and the size state is updated
  // either way. onSource closes the sheet before opening the link, and onBack closes it before
  // calling onDismiss.
  PageThings(
    ThingsUi(
      title = page.title, domain = null, host = settled?.from.orEmpty(),
      pageSources = page.from.map { WrittenSource(title = it.title, url = it.url) },
      zoom = size, zoomSteps = WrittenWiring.SIZES,
      writing = settled?.doing != null,
    ),
    ThingsActions(
      onPrint = done { RootLambda1(written, ctx, page, 28)() },
      onOpenWith = done { written.open(ctx, id, page) },
      onSave = done { written.save(ctx, page) },
      onZoom = { textSize: Int ->
        // A size of 100 is stored as no value.
        written.settings.put("written_text_size", if (textSize != 100) textSize.toString() else null)
        written.size.value = textSize
      },
      onSource = { link: String -> sheet?.show(SheetStop.Closed); wiring.parts.open(link) },
      onBack = done(onDismiss),
      onClose = done { written.close(id) },
      onSettings = { wiring.parts.openSettings() },
    ),
  )
}

/**
 * Asks the launcher to pin a shortcut named [title] that opens [url] in MainActivity; the launcher
 * shows it with the app's icon.
 */
fun pinShortcut(context: Context, url: String, title: String) {
  val open = Intent(Intent.ACTION_VIEW, Uri.parse(url), context, MainActivity::class.java)
  // The URL is also the shortcut id, so pinning the same URL again reuses one id. The explicit
  // intent opens MainActivity with the URL as its data.
  val shortcut = ShortcutInfo.Builder(context, url).setShortLabel(title).setIntent(open).build()
  // When the shortcut service is missing, nothing happens.
  context.getSystemService(ShortcutManager::class.java)?.requestPinShortcut(shortcut, null)
}

/** The flag for a language; with no region given, the first phone locale of that language that has a country lends its own. */
fun flagOf(language: String, region: String?): String? {
  // A given region always wins. With locales [en-GB, en-US] and no region, "en" takes GB. With no
  // phone locale of that language that has a country, Flags.of gets null.
  val country = region
    ?: phoneLocales().firstOrNull { it.language == language && it.country.isNotEmpty() }?.country
  return Flags.of(language, country)
}

fun phoneLocales(): List<Locale> {
  // LocaleList keeps the user's preference order, so the list starts with the preferred locale.
  val locales = LocaleList.getDefault()
  return (0 until locales.size()).map { locales.get(it) }
}

/** The languages offered as translation targets: the phone's, the current goal and the common ones, each with a flag. */
fun translateChoices(goal: String): List<LanguageUi> =
  (phoneLocales().map { it.language } + listOf(goal) + COMMON)
    .map { it.lowercase(Locale.ROOT) }
    .filter { Flags.of(it, null) != null }
    .distinct()
    .map { code ->
      val locale = Locale.forLanguageTag(code)
      // Each language is named in its own locale with the first letter titlecased, so "fr" becomes
      // "Français". The phone's languages come first and then the goal. distinct keeps the first
      // occurrence.
      LanguageUi(
        code = code,
        name = locale.getDisplayLanguage(locale).replaceFirstChar { it.titlecase(locale) },
        flag = flagOf(code, null),
        chosen = code == goal,
      )
    }
