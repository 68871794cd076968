/*
 * Holds the app's long-lived services in one object that other code reads from, and reports QA
 * taps. Most fields are lateinit, so the code that sets up the app must assign each one before
 * anything reads it. A few parts are kept as Lazy holders, and a matching getter builds each of
 * them on first read. A handful of volatile fields let threads share simple screen state. qaTap
 * reads the QA timeline and the screen reader, so screenReader must be assigned before any tap is
 * recorded while the timeline is on.
 */
package com.alvitec.app

import android.content.Context
import android.content.SharedPreferences

import androidx.work.Data

import app.cash.sqldelight.driver.android.AndroidSqliteDriver

import com.alvitec.app.agents.TaskNotices
import com.alvitec.app.browser.PhoneApps
import com.alvitec.app.browser.Prompts
import com.alvitec.app.browser.SiteIcons
import com.alvitec.app.browser.WebViewEngine
import com.alvitec.app.custom.WrittenWiring
import com.alvitec.app.qa.Developer
import com.alvitec.app.qa.Performance
import com.alvitec.app.qa.QaQueueDb
import com.alvitec.app.qa.ScreenReader
import com.alvitec.app.system.AppCommands
import com.alvitec.app.system.PhoneWhereabouts
import com.alvitec.app.trails.WorkFlows
import com.alvitec.app.ui.PagePictures
import com.alvitec.app.ui.ShellParts
import com.alvitec.app.ui.ShellRequests
import com.alvitec.app.vault.KeystoreVaultKeys
import com.alvitec.app.vault.codes.SmsInbox
import com.alvitec.app.voice.HeardWords
import com.alvitec.app.voice.SpeechModel
import com.alvitec.core.agents.Needs
import com.alvitec.core.agents.TaskWork
import com.alvitec.core.agents.Tasks
import com.alvitec.core.backend.Backend
import com.alvitec.core.browser.Ask
import com.alvitec.core.browser.Browser
import com.alvitec.core.browser.BrowserTools
import com.alvitec.core.browser.Tab
import com.alvitec.core.browser.TabShieldCheck
import com.alvitec.core.browser.TabState
import com.alvitec.core.db.core.AlviTecDbImpl
import com.alvitec.core.lookup.Lookup
import com.alvitec.core.lookup.Summary
import com.alvitec.core.memory.Memory
import com.alvitec.core.memory.Preparation
import com.alvitec.core.modes.Mode
import com.alvitec.core.modes.Modes
import com.alvitec.core.modes.Spend
import com.alvitec.core.relay.Filled
import com.alvitec.core.relay.ModelRelay
import com.alvitec.core.request.Index
import com.alvitec.core.security.Security
import com.alvitec.core.system.AppInfo
import com.alvitec.core.system.Backup
import com.alvitec.core.system.Feedback
import com.alvitec.core.system.FeedbackDrafts
import com.alvitec.core.system.Qa
import com.alvitec.core.system.QaTimeline
import com.alvitec.core.system.Settings
import com.alvitec.core.system.Updates
import com.alvitec.core.trails.Organize
import com.alvitec.core.trails.Processes
import com.alvitec.core.trails.Forgetting
import com.alvitec.core.trails.History
import com.alvitec.core.translate.Translator
import com.alvitec.core.translate.WishCondition
import com.alvitec.core.translate.WishDoes
import com.alvitec.core.translate.Wishes
import com.alvitec.core.vault.AppLogins
import com.alvitec.core.vault.Bitwarden
import com.alvitec.core.vault.Codes
import com.alvitec.core.vault.Filler
import com.alvitec.core.vault.IdentityAsks
import com.alvitec.app.video.Videos
import com.alvitec.core.vault.Saving
import com.alvitec.core.vault.SignIn
import com.alvitec.core.vault.SignInApprovals
import com.alvitec.core.vault.Vault
import com.alvitec.core.voice.Voice
import com.alvitec.core.voice.VoiceState

import io.ktor.utils.io.WriterJob

import com.alvitec.core.browser.BrowserAgentTools
import com.alvitec.core.pages.Pages
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put


/**
 * Holds the app's shared services and lazily built parts, and records
 * QA taps on the QA timeline.
 */
class Wiring {
    /**
     * Reading any lateinit field here before it is assigned throws
     * UninitializedPropertyAccessException, so every field must be filled in before its first use,
     * not just before the fields near it.
     */
    lateinit var appContext: Context
    lateinit var db: AlviTecDbImpl
    lateinit var backup: Backup
    lateinit var settings: Settings
    lateinit var driver: AndroidSqliteDriver
    lateinit var connectivity: QaQueueDb
    lateinit var screenCaptures: Records
    lateinit var pages: Pages
    lateinit var privateSession: Records
    lateinit var feedbackDrafts: FeedbackDrafts
    lateinit var modes: Modes
    lateinit var spend: Spend
    lateinit var heard: HeardWords
    lateinit var lookup: Lookup
    lateinit var summary: Summary
    lateinit var memory: Memory
    lateinit var preparation: Preparation
    lateinit var index: Index
    lateinit var translator: Translator
    lateinit var written: WrittenWiring
    lateinit var updates: Updates
    lateinit var browser: Browser
    lateinit var tools: BrowserTools
    lateinit var prompts: Prompts
    lateinit var installer: Parts
    lateinit var settingsIndex: Parts
    lateinit var vault: Vault
    lateinit var signIn: SignIn
    lateinit var signInOffers: WriterJob
    lateinit var signInApprovals: SignInApprovals
    lateinit var vaultKeys: KeystoreVaultKeys
    lateinit var approvals: Parts
    lateinit var organize: Organize
    lateinit var processes: Processes
    lateinit var tasks: Tasks
    lateinit var taskNotices: TaskNotices
    lateinit var timeline: QaTimeline
    lateinit var security: Security
    lateinit var wishes: Wishes
    lateinit var relay: ModelRelay
    lateinit var voicePrefs: SharedPreferences
    var voiceAtTouch: VoiceState? = null
    lateinit var performance: Performance
    lateinit var developer: Developer
    lateinit var needs: Needs
    /**
     * This is a plain JVM field that starts false, and it is not volatile. Unlike the flags
     * further down, it has no guarantee that a write on one thread is seen on another.
     */
    @JvmField var hasLogin: kotlin.Boolean = false
    lateinit var asking: Parts
    lateinit var mode: StateFlow<Mode>
    lateinit var backend: Backend
    lateinit var afterImport: Stores
    lateinit var shell: ShellRequests
    lateinit var grants: Stores
    /**
     * The holder keeps the Lazy itself, and the taskWork getter below forwards to its value.
     * TaskWork is built on the first read of taskWork, and every later read returns that same
     * instance.
     */
    internal lateinit var taskWorkLazy: Lazy<TaskWork>
    internal val taskWork: TaskWork get() = taskWorkLazy.value
    lateinit var siteIcons: SiteIcons
    lateinit var sheetPart: Parts
    /**
     * This Lazy is star-projected, so its value comes back as Any?; the speechModel getter below
     * casts it, as the history, forgetting and identityAsks getters cast theirs.
     */
    lateinit var speechModelLazy: Lazy<*>
    val speechModel: SpeechModel get() = speechModelLazy.value as SpeechModel
    lateinit var voiceLazy: Lazy<Voice>
    val voice: Voice get() = voiceLazy.value
    lateinit var codes: Codes
    lateinit var bitwarden: Bitwarden
    lateinit var smsInbox: SmsInbox
    lateinit var smsConsent: PagePictures
    lateinit var appsLazy: Lazy<PhoneApps>
    val apps: PhoneApps get() = appsLazy.value
    lateinit var whereabouts: PhoneWhereabouts
    lateinit var partsLazy: Lazy<ShellParts>
    val parts: ShellParts get() = partsLazy.value
    lateinit var registry: QaQueueDb
    lateinit var filled: Filled
    lateinit var identityAsksLazy: Lazy<*>
    val identityAsks: IdentityAsks get() = identityAsksLazy.value as IdentityAsks
    lateinit var engineLazy: Lazy<WebViewEngine>
    val engine: WebViewEngine get() = engineLazy.value
    lateinit var saving: Saving
    lateinit var app: AppInfo
    lateinit var vaultAgentTools: PagePictures
    lateinit var browserAgentTools: BrowserAgentTools
    lateinit var filler: Filler
    lateinit var commands: Commands
    lateinit var importing: QaQueueDb
    lateinit var updateNotice: UpdateNotice
    lateinit var videos: Videos
    lateinit var scope: CoroutineScope
    lateinit var feedback: Feedback
    lateinit var forgettingLazy: Lazy<*>
    val forgetting: Forgetting get() = forgettingLazy.value as Forgetting
    lateinit var historyLazy: Lazy<*>
    val history: History get() = historyLazy.value as History
    internal lateinit var appLogins: AppLogins
    /**
     * Volatile makes a write from one thread visible to reads on other threads without locking.
     * The same holds for feedbackPlace and the two on-screen flags below. Being lateinit as well,
     * place throws if it is read before its first assignment.
     */
    @Volatile
    lateinit var place: String
    @Volatile
    lateinit var feedbackPlace: String
    /**
     * Both on-screen flags start false and are plain volatile booleans. Each read sees the latest
     * write, but a read followed by a write is not atomic.
     */
    @Volatile
    @JvmField var codeOnScreen: kotlin.Boolean = false
    @Volatile
    @JvmField var secretsOnScreen: kotlin.Boolean = false
    /**
     * This starts at 0 and is neither volatile nor synchronized, so updates from more than one
     * thread can be lost.
     */
    @JvmField var loginsAt: kotlin.Int = 0
    @JvmField var voiceStarted: kotlin.Boolean = false
    lateinit var appCommands: AppCommands
    lateinit var screenReader: ScreenReader
    lateinit var workFlows: WorkFlows

    /** Whether the vault holds a login, as the engine asks before offering the system's autofill. */
    fun holdsLogin(): kotlin.Boolean = SpendAction.refreshLogin(this)

    /** The answer to the microphone prompt, handed to voice. */
    fun micAnswered(granted: kotlin.Boolean) {
        WiringLambda1(this, 25)(granted)
    }

    /** A tapped QA popup, recorded as a tap on the QA timeline. */
    fun qaPopupTap() = qaTap("QA popup", null)

    /**
     * Unlocks the vault behind the screen lock with [reason] as the prompt, then runs [onUnlocked]
     * on the main thread; a refused or failed unlock runs nothing.
     */
    fun unlock(reason: kotlin.String, onUnlocked: () -> Unit) {
        scope.launch(Dispatchers.Main) { if (vault.unlock(reason)) onUnlocked() }
    }

    /**
     * Records one "tap" event on the QA timeline, built from the tapped label, an optional role
     * and the field labels the screen reader currently sees.
     */
    fun qaTap(label: kotlin.String, role: kotlin.String?) {
        // Reading the timeline once into a local means the on check and the record call both use
        // the same instance.
        val tapTimeline = Qa.timeline
        // When the timeline is off, no JSON is built and the screen reader is never queried, so a
        // tap costs almost nothing.
        if (tapTimeline.on) tapTimeline.record(
            "tap",
            buildJsonObject {
                // Any hidden count above zero replaces the whole payload. A hidden count of 1
                // records only {"hidden":true}, with no label, role or field labels, while 0
                // records the full details.
                if (screenReader.hidden > 0) put("hidden", true)
                else {
                    put("label", label)
                    // A null role leaves the key out entirely rather than writing a JSON null.
                    if (role != null) put("role", role)
                    // Labels of the visible fields, or null when none are on screen.
                    val fields = screenReader.fields().ifEmpty { null }
                    // Each field label becomes a JsonPrimitive string in the array. For example,
                    // labels Email and Password give "fields":["Email","Password"], and an empty
                    // list leaves the key out.
                    if (fields != null) put("fields", JsonArray(
                        fields.map { JsonPrimitive(it) }))
                }
            },
            false,
        )
    }

    /**
     * Watches the system's secure settings store, where the autofill and credential services and
     * the notification listeners are kept, and refreshes the settings index on each change, until
     * its job is cancelled (the shell's pause).
     */
    suspend fun watchStorage() {
        val resolver = appContext.contentResolver
        kotlinx.coroutines.suspendCancellableCoroutine<Unit> { job ->
            val observer = object : android.database.ContentObserver(android.os.Handler(android.os.Looper.getMainLooper())) {
                override fun onChange(selfChange: Boolean) = settingsIndex.refresh()
            }
            resolver.registerContentObserver(android.provider.Settings.Secure.CONTENT_URI, true, observer)
            job.invokeOnCancellation { resolver.unregisterContentObserver(observer) }
        }
    }

    companion object {
        /**
         * Runs the security check of [tab]'s page as [state] showed it, for [site], with the page's
         * [asks] by the names the page script gives them ("login", "payment"); the verdict lands
         * only while [document] is still the tab's document.
         */
        suspend fun checkIfNeeded(tab: Tab, state: TabState, site: kotlin.String, asks: List<Ask>, document: kotlin.Int) =
            TabShieldCheck(tab, state, site, asks.map { Ask.serializer().descriptor.getElementName(it.ordinal) }, document).run()

        /**
         * Reads a standing wish's query, an action then a condition, such as "translate lang:es" or
         * "translate site:example.com"; [site] reduces an address to its site. Null when the action
         * is not one a wish does, or the condition is neither "lang:" nor "site:" with a value.
         */
        fun parse(query: kotlin.String?, site: (kotlin.String) -> kotlin.String?): Pair<WishDoes, WishCondition>? {
            val words = query?.trim()?.lowercase()?.split(Regex("\\s+")) ?: return null
            val does = WishDoes.entries.find { it.wire == words.first() } ?: return null
            val kind = words.getOrNull(1)?.substringBefore(':', "") ?: return null
            val value = words[1].substringAfter(':').takeIf { it.isNotEmpty() } ?: return null
            // A site is taken as an address ("example.com/a" gives the site of https://example.com/a).
            val condition = when (kind) {
                "lang" -> WishCondition.Language(value)
                "site" -> WishCondition.Site(site(if ("://" in value) value else "https://$value") ?: return null)
                else -> return null
            }
            return does to condition
        }
    }
    /** Whether a tab other than [tab] is open. */
    fun hasOtherTabs(tab: Tab): kotlin.Boolean = browser.tabs.value.any { it !== tab }
    /** Searches for [text] in [tab] with the search engine of the settings. */
    fun search(tab: Tab, text: kotlin.String) = tab.load(settings.searchProvider.value.url(text))
    /** Closes [tab]. */
    fun closeTab(tab: Tab) = browser.close(tab)
    /** Draws the palette [value] at the brightness stored in [theme]. */
    fun setTheme(value: com.alvitec.app.ui.ThemeChoice, theme: com.alvitec.core.system.Theme) = putTheme(value.name, com.alvitec.app.ui.brightness(theme).name)
    /** Stores the palette [choice] and [brightness], then publishes them. */
    private fun putTheme(choice: kotlin.String, brightness: kotlin.String) {
        settings.put("theme", choice); settings.put("brightness", brightness); settings.themeValue.value = com.alvitec.core.system.Theme(choice, brightness)
    }
    /** Plays the whole intro again at the next start. */
    fun replayIntro() {
        settings.put("start_intro", "full"); settings.introValue.value = com.alvitec.core.system.StartIntro.Full
    }
    /** False while the password picker shows over a page, true otherwise. */
    @JvmField var pinned: kotlin.Boolean = true
    /** Searches with the engine titled [title] from now on; an unknown title changes nothing. */
    fun chooseSearch(title: kotlin.String) {
        com.alvitec.core.browser.SearchProvider.entries.firstOrNull { it.title == title }?.let { settings.put("search_provider", it.key); settings.provider.value = it }
    }
    /** Forgets the standing wish whose row id is [key]. */
    fun forgetWish(key: kotlin.String) { key.toLongOrNull()?.let(wishes::drop) }
    /** Copies the address written page [id] was first written from; a page with no source copies nothing. */
    fun copyPageUrl(id: kotlin.String) { written.store.get(id)?.from?.firstOrNull()?.url?.let { com.alvitec.app.vault.VaultClipboard.copy(prompts.context, it, it, false) } }
}
