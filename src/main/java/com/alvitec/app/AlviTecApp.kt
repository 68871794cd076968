/*
 * The Application: onCreate builds the one Wiring, the object every screen, worker, service and
 * receiver reads its services from (Context.wiring below), and hooks the crash report and the
 * WebView warmup. start opens the database, the settings, the backend at the configured base
 * (the "base" key of the "backend" preferences, the code's BASE when unset), the model relay over
 * it, and every service in the order their constructors need, then launches the watchers that
 * keep them in step. Parts that are costly or that need a screen are Lazy holders that build on
 * first read (the WebView engine, voice, the speech model, the phone's apps, the shell parts).
 */
package com.alvitec.app

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.webkit.WebSettings
import androidx.work.Configuration
import com.alvitec.app.agents.TaskNotices
import com.alvitec.app.browser.Prompts
import com.alvitec.app.browser.SiteIcons
import com.alvitec.app.custom.PictureFetcher
import com.alvitec.app.custom.WrittenWiring
import com.alvitec.app.video.Videos
import com.alvitec.app.qa.Developer
import com.alvitec.app.qa.Performance
import com.alvitec.app.qa.PerformanceRunnable
import com.alvitec.app.qa.QaQueueDb
import com.alvitec.app.qa.ScreenReader
import com.alvitec.app.system.ConnectivityCallback
import com.alvitec.app.system.PhoneRegion
import com.alvitec.app.system.AppCommands
import com.alvitec.app.system.PhoneWhereabouts
import com.alvitec.app.system.localNow
import com.alvitec.app.system.localStamp
import com.alvitec.app.system.settingsLabels
import com.alvitec.app.trails.WorkFlows
import com.alvitec.app.ui.PagePictures
import com.alvitec.app.ui.ShellRequests
import com.alvitec.app.vault.KeystoreVaultKeys
import com.alvitec.app.vault.codes.SmsInbox
import com.alvitec.app.voice.HeardWords
import com.alvitec.app.system.KeystoreCredentialStore
import com.alvitec.core.agents.Needs
import com.alvitec.core.agents.Tasks
import com.alvitec.core.agents.Tool
import com.alvitec.core.backend.BASE
import com.alvitec.core.backend.Backend
import com.alvitec.core.browser.Browser
import com.alvitec.core.browser.BrowserAgentTools
import com.alvitec.core.browser.BrowserAgentToolsCodes
import com.alvitec.core.browser.BrowserTools
import com.alvitec.core.browser.SearchProvider
import com.alvitec.core.custom.CustomPages
import com.alvitec.core.custom.PageFiles
import com.alvitec.core.custom.SourceText
import com.alvitec.core.custom.Writer
import com.alvitec.core.db.AlviTecDb
import com.alvitec.core.db.core.AlviTecDbImpl
import com.alvitec.core.lookup.Lookup
import com.alvitec.core.lookup.Summary
import com.alvitec.core.memory.Memory
import com.alvitec.core.memory.Preparation
import com.alvitec.core.modes.Mode
import com.alvitec.core.modes.Modes
import com.alvitec.core.modes.Spend
import com.alvitec.core.modes.runModeChoice
import com.alvitec.core.modes.sweepIdleTabs
import com.alvitec.core.modes.watchOnline
import com.alvitec.core.pages.Pages
import com.alvitec.core.relay.Filled
import com.alvitec.core.relay.SseRelay
import com.alvitec.core.request.Index
import com.alvitec.core.security.Security
import com.alvitec.core.system.AppInfo
import com.alvitec.core.system.Backup
import com.alvitec.core.system.ExitsKt
import com.alvitec.core.system.Feedback
import com.alvitec.core.system.FeedbackDrafts
import com.alvitec.core.system.LowTokenChoice
import com.alvitec.core.system.Qa
import com.alvitec.core.system.QaTimeline
import com.alvitec.core.system.SettingId
import com.alvitec.core.system.Settings
import com.alvitec.core.system.StartIntro
import com.alvitec.core.system.Theme
import com.alvitec.core.system.Updates
import com.alvitec.core.trails.Organize
import com.alvitec.core.trails.Processes
import com.alvitec.core.translate.TranslateCommands
import com.alvitec.core.translate.Translator
import com.alvitec.core.translate.Wishes
import com.alvitec.core.vault.AppLogins
import com.alvitec.core.vault.Bitwarden
import com.alvitec.core.vault.Codes
import com.alvitec.core.vault.Filler
import com.alvitec.core.vault.Saving
import com.alvitec.core.vault.SignInApprovals
import com.alvitec.core.vault.SignIn
import com.alvitec.core.vault.SignInPage
import com.alvitec.core.vault.Vault
import com.alvitec.core.voice.VoiceEmitter
import java.io.File
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The wiring of the running app, read from any of its contexts. */
val Context.wiring: Wiring get() = (applicationContext as AlviTecApp).wiring

/** The app process: builds the [Wiring] once, on the main thread, before any component starts. */
open class AlviTecApp : Application(), Configuration.Provider {
    /** Assigned by [start]; every component reads it through [Context.wiring]. */
    lateinit var wiring: Wiring

    /** Completed when [start] has finished, or failed; the WebView warmup waits for it. */
    val reset = CompletableFuture<Unit>()

    /** Completed with the wiring, or with the failure that stopped [start]. */
    val made = CompletableFuture<Wiring>()

    /** Set while an update download runs, so a second tap doesn't start another. */
    val updateChecking = AtomicBoolean(false)

    /** WorkManager starts on demand with the default configuration (the workers read [wiring]). */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // The warmup thread starts with the first activity, after start has built the engine's
        // parts.
        registerActivityLifecycleCallbacks(AlviTecAppActivityCallbacks(this))
        AlviTecAppTask(0).also { it.app = this }.run()
    }

    /** Builds the wiring, assigns every service and launches the watchers. */
    fun start() {
        val w = Wiring()
        wiring = w
        w.appContext = this
        w.scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        w.place = "start"
        w.feedbackPlace = "start"
        Thread.setDefaultUncaughtExceptionHandler(AlviTecAppUncaughtHandler().also {
            it.wiring = w
            it.handler = Thread.getDefaultUncaughtExceptionHandler()
        })

        // Storage and settings.
        w.driver = AlviTecDb.driver(this)
        w.db = AlviTecDbImpl(w.driver)
        w.settings = loadSettings(w.db)
        w.app = appInfo()
        w.backup = Backup(w.db, w.driver, PageFiles(File(filesDir, "custom")))

        // The backend at the configured base, and the model relay over it.
        val store = KeystoreCredentialStore().also { it.prefs = getSharedPreferences("credential", 0) }
        w.backend = Backend(store, getSharedPreferences("backend", 0).getString("base", null) ?: BASE)
        w.relay = SseRelay(w.backend)
        w.spend = Spend(w.backend)

        // Being online, and the mode that follows from it and the low-token choice.
        w.connectivity = QaQueueDb().also { it.helper = MutableStateFlow(true) }
        runCatching {
            getSystemService(ConnectivityManager::class.java)!!.registerDefaultNetworkCallback(ConnectivityCallback(w.connectivity))
        }
        w.modes = modes(w)
        w.mode = combine(w.modes.noToken, w.modes.choice) { cause, choice -> w.modes.mode(cause, choice) }
            .stateIn(w.scope, SharingStarted.Eagerly, Mode.Normal)

        // QA: the timeline's queue, the screen reader and the developer switches.
        w.filled = Filled()
        w.screenReader = ScreenReader()
        w.performance = Performance()
        w.developer = developer()
        w.timeline = QaTimeline(QaQueueDb(this), w.backend, buildJsonObject {
            put("version", w.app.version)
            put("device", w.app.deviceModel)
            put("android", w.app.androidVersion)
        }, w.filled, w.scope)
        Qa.setTimeline(w.timeline)
        w.scope.launch { w.developer.qa.collect(WiringCollector(2).also { it.target = w.timeline }) }
        // Once QA is on, the phone's record of the app's earlier exits goes into the timeline.
        w.scope.launch {
            w.developer.qa.first { it }
            withContext(Dispatchers.IO) { ExitsKt.record(getSystemService(ActivityManager::class.java), getSharedPreferences("exits", 0), w.timeline) }
        }

        // The stores.
        w.index = Index(w.db)
        w.vaultKeys = KeystoreVaultKeys(this)
        w.vault = Vault(w.db, w.vaultKeys)
        w.memory = Memory(w.db, memoryClock)
        w.needs = Needs(w.db.tasksQueries, needsClock)
        w.processes = Processes(w.db)
        w.wishes = Wishes(w.db, w.index)
        w.codes = Codes()
        w.bitwarden = Bitwarden().also { it.vault = w.vault }
        w.smsInbox = SmsInbox(this, w.codes)
        w.whereabouts = PhoneWhereabouts(this, w.scope)
        w.siteIcons = SiteIcons(this, w.scope)
        w.feedback = Feedback(w.db, w.backend, w.app)
        w.voicePrefs = getSharedPreferences("voice", 0)
        w.registry = QaQueueDb()

        // The browser, over the engine that is built on its first read.
        w.shell = ShellRequests()
        w.prompts = Prompts(this)
        w.appsLazy = lazy(WiringFactory(this, w, 2) as () -> com.alvitec.app.browser.PhoneApps)
        w.engineLazy = lazy(WiringFactory(this, w, 0) as () -> com.alvitec.app.browser.WebViewEngine)
        w.speechModelLazy = lazy(WiringFactory(this, w, 1))
        w.voiceLazy = lazy(WiringFactory(this, w, 3) as () -> com.alvitec.core.voice.Voice)
        val pages = Pages(w.db.pagesQueries, w.index)
        w.security = Security(w.db, w.relay, pages, w.vault, w.mode)
        w.browser = Browser(w.engine, pages, w.security, w.settings, w.scope)
        w.pages = pages
        // Screenshots are copied for feedback only while no secret, code or private page shows.
        w.screenCaptures = Records(this, WiringLambda(w, 0) as () -> Boolean)
        w.privateSession = Records(w.browser)
        w.videos = Videos(this, WiringLambda(w, 12) as () -> com.alvitec.app.browser.WebViewEngine, w.scope)
        w.shell.browser = w.browser
        w.tools = BrowserTools(w.browser)
        w.historyLazy = lazy(WiringLambda(w, 19))
        w.forgettingLazy = lazy(WiringLambda(w, 20))
        w.identityAsksLazy = lazy(WiringLambda(w, 4))
        w.preparation = Preparation(w.db, w.memory, pages, w.settings, w.relay, w.mode, preparationClock, preparationLocalStamp)
        w.translator = Translator(
            w.browser, w.relay, w.mode, PhoneRegion().also { it.context = this }, w.wishes, w.scope,
            w.settings.translateTo, WiringLambda(w, 21) as () -> Unit,
        )
        // Each loaded page of a user's tab restarts its translation.
        w.scope.launch { w.browser.loaded.collect(WiringCollector(4).also { it.target = w.translator }) }

        // The vault's helpers on the browser.
        w.grants = Stores(w.db, w.vault, w.vaultKeys)
        w.afterImport = Stores(this)
        w.signInApprovals = SignInApprovals(w.vault, w.grants, null)
        w.filler = Filler(w.browser, w.vault, w.relay, w.filled, w.mode)
        w.saving = Saving(w.browser, w.vault, w.filled, w.scope)
        // The save-login offer follows the browser's form submissions from here on.
        w.saving.start()
        w.appLogins = AppLogins(w.vault, w.relay, w.db, w.mode) { WiringLambda(w, 3)() as Boolean }
        w.organize = Organize(
            w.processes, w.vault, null, w.memory, w.settings, w.relay, w.mode, w.scope, ::localStamp,
            WiringLambda1(w, 2) as (List<com.alvitec.core.vault.ItemMeta>) -> List<com.alvitec.core.vault.VaultApp>,
        )

        w.workFlows = WorkFlows(w)
        w.workFlows.start()
        w.scope.launch { w.workFlows.sweepIdleTabs() }
        w.feedbackDrafts = FeedbackDrafts(w.processes, w.feedback, w.relay, w.screenCaptures, w.mode, w.scope, WiringLambda1(w, 3) as (String) -> Unit)
        // Commands the app says or opens: a setting through the shell, an item through the shell.
        w.appCommands = AppCommands(w.index, w.modes, WiringCallback(w.shell, 8), WiringCallback(w.shell, 9))
        w.smsConsent = PagePictures(w.codes, w.scope)
        w.vaultAgentTools = PagePictures(w.vault, w.grants, Records(w.db.vaultQueries, w.browser, w.vault), w.needs, w.signInApprovals)
        w.browserAgentTools = BrowserAgentTools(w.browser, w.tools)
        // A task's model calls the browser's and the vault's tools, and after a restart rereads its tabs through the browser.
        w.registry.register(*w.browserAgentTools.getHandlers().toTypedArray(), *w.vaultAgentTools.handlers.filterIsInstance<Tool>().toTypedArray())
        w.registry.helper = BrowserAgentToolsCodes(w.browserAgentTools)
        val pageCommands = Stores(w.browser, w.appCommands, w.videos)
        // Signing in to a site is a command of its own, over the browser's tools and the vault.
        val signInPage = SignInPage(w.browser, w.tools, w.vault, w.identityAsks, w.scope)
        // The page's sign-in line fills a saved login through the same form finder.
        w.signIn = SignIn(w.browser, w.vault, w.filler, signInPage)
        val translateCommands = TranslateCommands(w.browser, w.translator, w.wishes, w.appCommands::say)
        w.commands = Commands(listOf({ w.appCommands.commands }, { w.workFlows.commands }, pageCommands::getCommands, { listOf(signInPage.command) }, translateCommands::commands))

        // Tasks and their notices.
        w.tasks = Tasks(w.db.tasksQueries, w.mode, w.relay, w.registry, w.scope)
        w.taskNotices = TaskNotices(this)
        // Written pages: the store, the look-up tools their model gets, and the writer.
        val customPages = CustomPages(w.db, w.driver, w.backup.files, PageFiles(File(cacheDir, "custom-private")), w.index)
        w.lookup = Lookup(w.index, w.memory, pages, customPages, lookupStamp)
        w.summary = Summary
        // The writer reads an open tab's text through the browser's tools.
        val readTab: suspend (String) -> SourceText? = { id ->
            w.browser.tab(id)?.let { tab ->
                val state = tab.state.value
                runCatching { SourceText(state.url, state.title, w.tools.read(id, 0).text, emptyList()) }.getOrNull()
            }
        }
        val reader = QaQueueDb().also { it.helper = readTab }
        val writer = Writer(
            w.relay, reader, PictureFetcher().also { it.userAgent = { WebSettings.getDefaultUserAgent(this) } },
            w.whereabouts, customPages, WiringLambda(w, 18) as () -> Collection<Tool>, WiringLambda(w, 26) as () -> List<String>,
            // A page written while the app is not in front is told by an "Answer ready" notice.
            { id: String -> if (w.approvals.front.value != true) w.written.store.get(id)?.let(w.taskNotices::ready) },
            w.mode, { UUID.randomUUID().toString() }, ::localNow, System::currentTimeMillis,
            MutableStateFlow(emptyList()), MutableStateFlow(emptyMap()), MutableStateFlow(emptyMap()), w.taskNotices,
            MutableStateFlow(emptyMap()), MutableStateFlow(emptySet()), MutableStateFlow(emptyMap()), Semaphore(3), w.scope,
        )
        w.written = WrittenWiring(this, writer, customPages, w.settings, System::currentTimeMillis)
        writer.refresh()
        w.taskWorkLazy = lazy(WiringLambda(w, 8) as () -> com.alvitec.core.agents.TaskWork)
        // Heard words go to the process on screen, else a direct command, else the ask sheet.
        w.heard = HeardWords(WiringCallback<String, Any?>(w.workFlows), WiringLambda1(w, 4), WiringLambda1(w, 5))

        // Updates and the installer.
        w.settingsIndex = Parts(this, w)
        // The installer keeps its waiting-for-permission flag in the "updates" preferences.
        w.installer = Parts(this, getSharedPreferences("updates", 0), w.scope)
        // The approvals keep whether the app is in front in body; the activity sets it.
        w.approvals = Parts().also { it.body = kotlinx.coroutines.flow.MutableStateFlow(false) }
        w.updateNotice = UpdateNotice(this)
        w.updates = Updates(w.backend, packageManager, w.app, File(cacheDir, "updates")) { activity -> w.installer.start(activity) }

        // The ask pipeline, then the sheet over it; both read the shell and the written pages.
        w.asking = Parts(w)
        w.sheetPart = Parts(w, this)
        w.partsLazy = lazy(WiringLambda(w, 10) as () -> com.alvitec.app.ui.ShellParts)
        // The index's sources in the sheet's order, each with how its hits open: a tab leads a visit
        // of the same page, and a tab named like the words ranks first.
        w.index.register("page", { id -> w.browser.tab(id)?.let(w.browser::show) }, first = true)
        w.index.register("history", { url -> w.shell.open(url, false) })
        w.index.register("custom", w.shell::showWritten)
        w.index.register("vault", WiringCallback<String, Unit>(w.shell, 9))
        w.index.register("setting", { id -> WiringCallback<SettingId, Unit>(w.shell, 8)(SettingId.valueOf(id)) })
        // The settings stand in the index with their current values (the voice emitter, kind 5).
        w.scope.launch { settingsLabels(w).collect(VoiceEmitter(5, w)) }
        w.scope.launch { runOverCollection(w.shell, w) }

        // The watchers that keep the parts in step.
        w.scope.launch { w.watchConnectivity() }
        w.scope.launch { w.backend.credential.collect(WiringCollector(6).also { it.wiring = w }) }
        // The freeze watchdog sleeps while the QA timeline is off.
        Thread(PerformanceRunnable(0).also { it.target = w.performance }, "alvitec-watchdog").apply { isDaemon = true }.start()

        reset.complete(Unit)
        made.complete(w)
    }

    /** The settings table, with the live values of the settings that screens follow. */
    private fun loadSettings(db: AlviTecDbImpl): Settings = Settings().also { s ->
        s.db = db
        s.themeValue = MutableStateFlow(Theme(s.get("theme"), s.get("brightness")))
        s.theme = s.themeValue.asStateFlow()
        s.introValue = MutableStateFlow(StartIntro.entries.firstOrNull { it.name.equals(s.get("start_intro"), true) } ?: StartIntro.Full)
        s.startIntro = s.introValue.asStateFlow()
        s.translateValue = MutableStateFlow(s.get("translate_to") ?: "en")
        s.translateTo = s.translateValue.asStateFlow()
        val provider = MutableStateFlow(SearchProvider.entries.firstOrNull { it.key == s.get("search_provider") } ?: SearchProvider.entries.first())
        s.provider = provider
        s.searchProvider = provider.asStateFlow()
        s.tabLeft = MutableStateFlow(s.get("band_tab") == "left")
        s.bandTabLeft = s.tabLeft.asStateFlow()
        // The switches store "off" when turned off; no row means on.
        s.codesValue = MutableStateFlow(s.get("codes_panel") != "off")
        s.codesPanel = s.codesValue.asStateFlow()
        s.directValue = MutableStateFlow(s.get("direct_commands") != "off")
        s.directCommands = s.directValue.asStateFlow()
        s.directNoticeValue = MutableStateFlow(s.get("direct_notice") != "off")
        s.directNotice = s.directNoticeValue.asStateFlow()
    }

    /** The token modes: the stored low-token choice while it lasts, and why no token may be spent. */
    private fun modes(w: Wiring): Modes = Modes().also { m ->
        m.settings = w.settings
        m.clock = Clock.System
        // "on|1700000000000" is a choice made on until that time; an expired one counts as none.
        val stored = w.settings.get("low_token")?.split('|')
        val until = stored?.getOrNull(1)?.toLongOrNull()?.let(Instant::fromEpochMilliseconds)
        m.choice = MutableStateFlow(if (until != null && until > m.clock.now()) LowTokenChoice(stored[0] == "on", until) else null)
        m.lowToken = m.choice.map { it?.on == true }.stateIn(w.scope, SharingStarted.Eagerly, m.choice.value?.on == true)
        m.unreachable = MutableStateFlow(false)
        m.noToken = combine(w.connectivity.online, m.unreachable) { online, unreachable -> m.noTokenCause(online, unreachable) }
            .stateIn(w.scope, SharingStarted.Eagerly, null)
        w.scope.launch { m.runModeChoice() }
        w.scope.launch { m.watchOnline(w.connectivity.online) }
    }

    /** The QA switches, kept in the "developer" preferences. */
    private fun developer(): Developer = Developer().also { d ->
        d.prefs = getSharedPreferences("developer", 0)
        d.qaState = MutableStateFlow(d.prefs.getBoolean("qa", false))
        d.qa = d.qaState.asStateFlow()
        d.shownState = MutableStateFlow(d.prefs.getBoolean("shown", false))
        d.shown = d.shownState.asStateFlow()
    }

    /** This build's version and the device, as feedback and the update check report them. */
    private fun appInfo(): AppInfo {
        val info = packageManager.getPackageInfo(packageName, 0)
        return AppInfo(info.versionName ?: "", info.longVersionCode.toInt(), Build.MODEL, Build.VERSION.RELEASE)
    }
}
