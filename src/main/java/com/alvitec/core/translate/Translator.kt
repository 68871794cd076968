/*
 * Runs page translation per browser tab: each tab has at most one Session whose job asks the model
 * relay to translate the tab's untranslated text segments and applies the result to the page, one
 * batch after another. Every step publishes a Translation snapshot, keyed by tab id, into the map
 * that callers observe. Background collectors detect each loaded page's language and nudge
 * sessions when new untranslated text appears. They also drop every session when the mode stops
 * allowing page AI or the target language changes.
 */
package com.alvitec.core.translate

import com.alvitec.app.browser.WebViewTab
import com.alvitec.app.browser.language
import com.alvitec.app.system.PhoneRegion
import com.alvitec.app.ui.detectLocaleLanguage
import com.alvitec.core.backend.WireJson
import com.alvitec.core.browser.Browser
import com.alvitec.core.browser.PageLanguage
import com.alvitec.core.browser.Tab
import com.alvitec.core.browser.TextSegment
import com.alvitec.core.modes.Activity
import com.alvitec.core.modes.Mode
import com.alvitec.core.modes.allows
import com.alvitec.core.relay.Feature
import com.alvitec.core.relay.ModelRelay
import com.alvitec.core.relay.RelayRequest
import com.alvitec.core.relay.Turn
import com.alvitec.core.relay.turn
import java.util.Locale
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

class Translator(
  internal val browser: Browser,
  private val relay: ModelRelay,
  private val mode: StateFlow<Mode>,
  private val languages: PhoneRegion,
  private val wishes: Wishes,
  internal val scope: CoroutineScope,
  internal val target: StateFlow<String>,
  /** Opens the ask sheet, where a standing wish other than translation is done for the page. */
  internal val pageAi: () -> Unit,
) {
  class Session(val site: String?, val from: String?, var userStarted: Boolean) {
    /**
     * The tab's documents count when the session started; translations are tied to it, so a newer
     * document in the same tab no longer counts as translated.
     */
    var document: Int = 0
    /**
     * Counter whose every new value asks the job for one more batch; as a StateFlow it conflates,
     * so several bumps during a running batch lead to just one further round.
     */
    val more: MutableStateFlow<Int> = MutableStateFlow(0)
    var job: Job? = null
    var inFlight: Int = 0
    /**
     * Stays true once any batch fails; later successful batches do not reset it.
     */
    var failed: Boolean = false
    var batches: Int = 0
  }

  internal val sessions = HashMap<String, Session>()
  internal val parked = HashMap<String, Session>()

  internal val translations = MutableStateFlow<Map<String, Translation>>(emptyMap())
  /**
   * Tab id to the documents count of a page that had at least one applied batch when original
   * ended its session, so translatedNow can still report it.
   */
  internal val memoed = HashMap<String, Int>()

  val shown: StateFlow<Map<String, Translation>> = translations.asStateFlow()
  internal val detected = MutableStateFlow<Map<String, String>>(emptyMap())
  val detectedLanguages: StateFlow<Map<String, String>> = detected.asStateFlow()

  init {
    scope.launch {
      browser.loaded.collect { tab -> detect(tab); wished(tab) }
    }
    scope.launch {
      // A wish kept or dropped is tried at once on every open page.
      wishes.list.collect { browser.tabs.value.forEach(::wished) }
    }
    scope.launch {
      // New untranslated text on a page asks its session for another batch.
      browser.untranslated.collect { tab -> sessions[tab.id]?.more?.update { it + 1 } }
    }
    scope.launch {
      mode.collect { current ->
        if (!current.allows(Activity.PageAi, false)) {
          sessions.values.forEach { it.job?.cancel() }
          sessions.clear()
          translations.value = emptyMap()
        }
      }
    }
    scope.launch {
      // drop(1) skips the value present at subscription, so only a real change of target language
      // clears sessions and shown translations.
      target.drop(1).collect {
        sessions.values.forEach { it.job?.cancel() }
        sessions.clear()
        translations.value = emptyMap()
      }
    }
  }

  /** The language tag each tab's page declares, by tab id. */
  internal val declaredTags = HashMap<String, String>()

  /** Detects the language of [tab]'s page and records it, with the tag the page declares. */
  suspend fun detect(tab: Tab) {
    val view = tab.engine ?: return
    val page = WebViewTab.main { view.language() }
    page.declared?.let { declaredTags[tab.id] = it } ?: declaredTags.remove(tab.id)
    val found = languageOf(page)
    detected.update { if (found == null) it - tab.id else it + (tab.id to found) }
  }

  fun language(tab: Tab): String? = detected.value[tab.id]

  /**
   * Starts translating [tab] when a standing wish asks for its language or its site, unless it is
   * being translated already or is in the target language.
   */
  private fun wished(tab: Tab) {
    if (tab.id in sessions || language(tab) == target.value) return
    val language = language(tab)?.let { WishCondition.Language(it) }
    val site = browser.site(tab.state.value.url)?.let { WishCondition.Site(it) }
    if (wishes.list.value.any { it.does == WishDoes.Translate && (it.condition == language || it.condition == site) }) {
      translate(tab, userStarted = false)
    }
  }

  fun translatedNow(tab: Tab): Boolean {
    val shownNow = translations.value[tab.id] ?: return false
    if (shownNow.document != tab.documents) return false
    if (shownNow.batches > 0) return true
    // With no finished batch, falls back to the memo that original wrote for this same document.
    return memoed[tab.id] == tab.documents
  }

  fun translate(tab: Tab, userStarted: Boolean = true): Boolean {
    if (!mode.value.allows(Activity.PageAi, userStarted)) return false
    val session = sessions[tab.id]
    // An automatic session already running is promoted rather than restarted, keeping its progress
    // and requesting another batch under the user's flag; any other call replaces the session.
    if (session != null && userStarted && !session.userStarted) {
      session.userStarted = true
      session.more.update { it + 1 }
      return true
    }
    val site = browser.site(tab.state.value.url)
    start(tab, Session(site, language(tab), userStarted))
    return true
  }

  fun original(tab: Tab) {
    parked.remove(tab.id)
    val session = sessions.remove(tab.id) ?: run { scope.launch { tab.showOriginal() }; return }
    session.job?.cancel()
    // This document is remembered as translated only when a batch was applied.
    if (session.batches > 0) {
      memoed[tab.id] = session.document
    } else if (memoed[tab.id] == session.document) {
      memoed[tab.id] = session.document
    }
    translations.update { it - tab.id }
    scope.launch { tab.showOriginal() }
  }

  /** Stops translating [tab] and shows its original text. */
  fun stop(tab: Tab) = original(tab)

  /** Shows [tab]'s original text. */
  fun showOriginal(tab: Tab) = original(tab)

  /** Asks a failed translation of [tab] for another batch, or starts one. */
  fun retry(tab: Tab) {
    sessions[tab.id]?.more?.update { it + 1 } ?: translate(tab, true)
  }

  fun start(tab: Tab, session: Session) {
    parked.remove(tab.id)
    sessions.remove(tab.id)?.job?.cancel()
    sessions[tab.id] = session
    session.document = tab.documents
    translations.update { it + (tab.id to Translation(session.from, session.document, false, false, 0)) }
    // The StateFlow's initial 0 makes the collector run the first batch at once; batches for one
    // session then run strictly one after another.
    session.job = scope.launch {
      session.more.collect {
        val segments = browser.segments(tab, target.value)
        // With nothing left to translate, the batch is skipped without touching inFlight or
        // publishing.
        if (segments.isEmpty()) return@collect
        session.inFlight++
        publish(tab, session)
        val output = ask(tab, session, segments)
        session.inFlight--
        if (output == null) {
          session.failed = true
        } else {
          browser.apply(tab, segments, output)
          session.batches++
        }
        publish(tab, session)
      }
    }
  }

  // Only the tab's current session may update what is shown.
  private fun publish(tab: Tab, session: Session) {
    // Identity check: a replaced or removed session's job may still finish a batch, and it must
    // not overwrite the newer session's snapshot or add back a removed tab.
    if (sessions[tab.id] !== session) return
    translations.update {
      it + (tab.id to Translation(session.from, session.document, session.inFlight > 0, session.failed, session.batches))
    }
  }

  private suspend fun ask(tab: Tab, session: Session, segments: List<TextSegment>): TranslateOutput? {
    val state = tab.state.value
    // Request fields are capped in length before they are sent.
    val data = TranslateData(
      from = session.from,
      url = state.url.take(4000),
      title = state.title.take(1000),
      segments = segments.map { TextSegment(id = it.id, group = it.group, text = it.text.take(2000)) },
      to = target.value,
    )
    val request = RelayRequest(
      "translate",
      Feature.TRANSLATE,
      WireJson.encodeToJsonElement(TranslateData.serializer(), data),
      userStarted = session.userStarted,
    )
    // Any relay result other than Done, and any output that fails to decode, yields null, which
    // the caller records as a failed batch.
    val output = (relay.turn(request) as? Turn.Done)?.output ?: return null
    return runCatching { WireJson.decodeFromJsonElement(TranslateOutput.serializer(), output) }.getOrNull()
  }

  private suspend fun languageOf(page: PageLanguage): String? {
    // A blank sample skips both detection and the declared tag; otherwise the declared tag is used
    // only when the sample gives no result.
    val found = if (page.sample.isBlank()) null
      else withContext(Dispatchers.Default) { detectLocaleLanguage(languages, page.sample) } ?: page.declared?.let { base(it) }
    if (found != null && found != target.value) return found

    // Otherwise let the page's text blocks vote by length for a language other than the target.
    val votes = page.blocks.mapNotNull { block ->
      val tag: String? = withContext(Dispatchers.Default) { detectLocaleLanguage(languages, block) }
      tag?.takeIf { it != target.value }?.let { it to block.length }
    }
    val best = votes.groupBy({ it.first }, { it.second }).mapValues { it.value.sum() }.maxByOrNull { it.value }
    // A language needs at least 200 characters of votes; for example, blocks of 150 and 80
    // characters detected as one language total 230 and win, while 150 alone falls back to found,
    // which may be the target or null.
    return best?.takeIf { it.value >= 200 }?.key ?: found
  }

  companion object {
    val CHECK_WAIT: Duration = 60.seconds
    val CHECK_SETTLE: Duration = 1.seconds

    /** The language of a tag without its region or script: "pt-BR" and "pt_BR" give "pt". */
    @JvmStatic
    fun base(tag: String): String = tag.substringBefore('-').substringBefore('_').lowercase(Locale.ROOT)
  }
}

/** What a translation batch sends the relay: the page, its segments and the target language. */
@Serializable
internal class TranslateData(
  val from: String?,
  val url: String,
  val title: String,
  val segments: List<TextSegment>,
  val to: String,
)

/** The relay's answer to one batch: each translated segment. */
@Serializable
internal class TranslateOutput(val translations: List<Translated> = emptyList())

/**
 * Keeps a wish to always translate the pages that meet [condition], asked for on [tab]'s page; the
 * translator then translates the open pages it matches. A private tab keeps no wish.
 */
fun Wishes.translate(condition: WishCondition, tab: Tab) {
  if (tab.private) return
  val pages = when (condition) {
    is WishCondition.Language -> Locale.forLanguageTag(condition.code).getDisplayLanguage(Locale.ENGLISH) + " pages"
    is WishCondition.Site -> "pages of " + condition.site
  }
  keep(WishDoes.Translate, condition, "Always translate $pages")
}

/** Drops the wish to always translate the pages that meet [condition]. */
fun Wishes.forget(condition: WishCondition) {
  drop(WishDoes.Translate, condition)
}
