/*
 * The wiring's parts that R8 merged into one class under OkHttp's Request.Builder name: five
 * untyped slots (tags, method, headers, url, body) whose meaning is set by whichever constructor
 * filled them. The constructors build the sheet part (picture store and Sheet), the ask pipeline
 * (Ask, Hearing and the settings sheet), the system settings (default browser, password provider,
 * SMS and notification access), and the browser agent tools; the installer and the approvals keep
 * their collaborators in the slots that the wiring fills. A method only works on an instance built
 * for its role; on any other instance its casts throw ClassCastException.
 */
package com.alvitec.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.credentials.CredentialManager
import android.net.Uri
import android.view.autofill.AutofillManager
import com.alvitec.app.MainActivity
import com.alvitec.app.AlviTecApp
import com.alvitec.app.Wiring
import com.alvitec.app.qa.QaQueueDb
import com.alvitec.app.system.localStamp
import com.alvitec.app.system.SystemSettings
import com.alvitec.app.ui.PagePictures
import com.alvitec.app.ui.ShellRequests
import com.alvitec.core.modes.downloadUpdate
import com.alvitec.app.vault.codes.NotificationCodes
import com.alvitec.app.vault.provider.AlviTecCredentials
import com.alvitec.app.vault.provider.ProviderState
import com.alvitec.app.voice.DelegatedSheet
import com.alvitec.app.voice.AskWiringAnswers3
import com.alvitec.app.voice.AskWiringLambda4
import com.alvitec.app.voice.AskWiringLambda8
import com.alvitec.app.voice.AskWiringLambda9
import com.alvitec.app.voice.DelegatedTasks
import com.alvitec.browser.R
import com.alvitec.core.agents.ToolScope
import com.alvitec.core.agents.tool
import com.alvitec.core.browser.Browser
import com.alvitec.core.browser.BrowserTools
import com.alvitec.core.custom.Answers
import com.alvitec.core.custom.SourceText
import com.alvitec.core.custom.Writer
import com.alvitec.core.request.Ask
import com.alvitec.core.sheet.Sheet
import com.alvitec.core.sheet.SheetState
import com.alvitec.core.shell.Over
import com.alvitec.core.shell.Place
import com.alvitec.core.shell.SheetPort
import com.alvitec.core.shell.TaskPort
import com.alvitec.core.custom.SavedItems
import com.alvitec.core.voice.Hearing
import io.ktor.http.URLDecodeException
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Plays one of the wiring's parts, picked by the constructor; each part keeps its state in the
 * five shared slots.
 */
class Parts {
    /**
     * Each slot is declared Any? because different constructors store unrelated types in it, so
     * readers must know which constructor ran.
     */
    @JvmField var tags: Any? = null
    @JvmField var method: Any? = null
    @JvmField var headers: Any? = null
    @JvmField var url: Any? = null
    @JvmField var body: Any? = null

    /**
     * Builds a picture store and a Sheet from the wiring. The sheet's provider and written lambdas
     * call back into getPictures and getWritten, so they read method and body when invoked rather
     * than at construction time.
     */
    constructor(wiring: Wiring, context: Context) {
        this.url = wiring
        val scope = wiring.scope
        val pictures = PagePictures(0)
        pictures.scope = scope
        // Creates the pictures directory under the app's files directory if it does not already
        // exist.
        val file = File(context.filesDir, "pictures")
        file.mkdirs()
        pictures.dir = file
        // The picture map is exposed read-only through pictures, while shots stays writable inside
        // the store.
        val shots = MutableStateFlow(emptyMap<Any, Any>())
        pictures.shots = shots
        pictures.pictures = shots.asStateFlow()
        // Pictures are not taken while the screen may not be copied (the wiring's rule, kind 0).
        pictures.covered = { !(WiringLambda(wiring, 0)() as Boolean) }
        method = pictures
        val shell = wiring.shell
        headers = shell
        body = wiring.written.writer
        // Eager sharing starts collecting immediately, so askOff holds a current value, null until
        // the mode flow emits.
        // The mode's cause is worded by the wiring's collector (kind 0), e.g. Offline as a line.
        @Suppress("UNCHECKED_CAST")
        val askOff = flow<Any?> { wiring.modes.noToken.collect(SpecialFlowCollector(0).also { it.downstream = this }) }
            .stateIn(scope, SharingStarted.Eagerly, null) as StateFlow<String?>
        val index = wiring.index
        val memory = wiring.memory
        val ask = wiring.asking.tags as Ask
        val privateSession = wiring.browser.privateSession
        val sheet = Sheet()
        sheet.index = index
        sheet.recall = memory
        sheet.shell = shell
        sheet.ask = ask
        sheet.scope = scope
        sheet.provider = sheetLambda(SheetWiringLambda0(0))
        sheet.askOff = askOff
        // The page's text as the browser tools read it, or null when it can't be read.
        sheet.pageText = { tab -> runCatching { wiring.tools.read(tab, 0).text }.getOrNull() }
        sheet.act = sheetLambda(SheetWiringLambda1(0))
        sheet.feedback = sheetLambda(SheetWiringLambda1(1))
        @Suppress("UNCHECKED_CAST")
        sheet.ledTo = SheetWiringCallbacks(0).also { it.target = this } as (String, String) -> Unit
        sheet.written = sheetLambda(SheetWiringLambda0(1))
        sheet.privateSession = privateSession
        sheet.privateTabs = sheetLambda(SheetWiringLambda0(2))
        // "Write a page" writes a page from the web on the words and shows it while it is written.
        sheet.write = { words ->
            val id = java.util.UUID.randomUUID().toString()
            val order = com.alvitec.core.shell.WriteOrder()
            order.words = words; order.title = words; order.from = com.alvitec.core.shell.WrittenFrom.Web
            order.tabs = emptyList<String>(); order.isPrivate = privateSession.value
            sheet.close()
            wiring.written.writer.write(order, id)
            shell.showWritten(id)
        }
        val current = MutableStateFlow(SheetState())
        sheet.current = current
        sheet.state = current.asStateFlow()
        // shown and words are derived eagerly from the same state flow, so both always mirror the
        // latest SheetState.
        sheet.shown = current.map { it.shown }.stateIn(scope, SharingStarted.Eagerly, false)
        sheet.words = current.map { it.words }.stateIn(scope, SharingStarted.Eagerly, "")
        sheet.over = Over()
        // Follows the ask switch and the page on top.
        sheet.start()
        this.tags = sheet
        // Takes a picture of the page left while the sheet is hidden (the wiring's collector, kind 0).
        scope.launch {
            val before = Ref.ObjectRef<Over>().apply { element = shell.over.value }
            shell.over.collect(SheetWiringCollector(0).also { it.before = before; it.owner = this@Parts })
        }
        scope.launch { }
    }

    /**
     * Assembles the ask pipeline: the shell is kept in url, the writer in method, a Hearing in
     * headers, a settings Request in body, and the Ask in tags. The Ask reads the Hearing's
     * judging flow only through a read-only view.
     */
    constructor(wiring: Wiring) {
        val shell = wiring.shell
        url = shell
        val writer = wiring.written.writer
        method = writer
        val relay = wiring.relay
        val whereabouts = wiring.whereabouts
        val answers = Answers()
        answers.relay = relay
        answers.memories = { wiring.memory.memories.value.map { it.text } }
        answers.whereabouts = whereabouts
        // The written page's text and the saved logins are the ask wiring's bodies (kinds 0 and 1).
        @Suppress("UNCHECKED_CAST")
        answers.written = AskWiringAnswers3(wiring, null, 0) as suspend (String) -> SourceText?
        // A written page's text is its own; a tab's is read from the page.
        answers.page = { over -> over.written?.let { answers.written(it) } ?: over.tab?.let { tab -> runCatching { SourceText(over.url ?: "", over.title ?: "", wiring.tools.read(tab, 0).text, emptyList()) }.getOrNull() } }
        @Suppress("UNCHECKED_CAST")
        answers.passwords = AskWiringLambda9(1).also { it.wiring = wiring } as (String) -> SavedItems?
        answers.history = { wiring.pages.history(50).joinToString("\n") { "${it.title} · ${it.url}" } }
        // The tools an answer may call work through the wiring.
        val knowing = QaQueueDb()
        knowing.helper = wiring
        val scope = wiring.scope
        val hearingSheet = DelegatedSheet()
        hearingSheet.to = sheetOf(wiring)
        val hearing = Hearing()
        hearing.relay = relay
        hearing.sheet = hearingSheet
        @Suppress("UNCHECKED_CAST")
        hearing.over = AskWiringLambda4(0).also { it.requests = shell } as () -> Over
        // Words are judged through the relay only while the mode lets the voice reach the model.
        hearing.canJudge = { wiring.modes.noToken.value == null }
        val judgingFlow = MutableStateFlow(false)
        hearing.judging = judgingFlow
        val judging = judgingFlow.asStateFlow()
        // An unlimited channel never suspends a sender, so queued thoughts are kept however far
        // the reader falls behind.
        hearing.thoughts = Channel(Channel.UNLIMITED)
        // Judges the thoughts one at a time, each judgment finishing before the next is taken
        // (the loop bag Modes2's body, kind 13).
        scope.launch { for (thought in hearing.thoughts) hearing.judge(thought as String) }
        headers = hearing
        val settings = wiring.settings
        val commands = wiring.commands
        val settingsSheet = DelegatedSheet()
        settingsSheet.to = sheetOf(wiring)
        val request = Records(7)
        request.url = settings
        request.method = commands
        request.headers = settingsSheet
        // The page on screen, which a direct voice command acts on (WiringLambda1 kind 4).
        request.body = { shell.over.value }
        // Four extra buffer slots let emitters run ahead of slow collectors by up to four values
        // before emit suspends.
        val shared = MutableSharedFlow<Any>(extraBufferCapacity = 4)
        request.tags = shared
        request.view = shared.asSharedFlow()
        body = request
        val tasks = DelegatedTasks()
        @Suppress("UNCHECKED_CAST")
        tasks.to = AskWiringLambda8(0).also { it.wiring = wiring } as () -> TaskPort
        val ask = Ask()
        ask.relay = relay
        ask.scope = scope
        ask.shell = shell
        ask.written = writer
        ask.tasks = tasks
        ask.commands = commands
        ask.knowing = knowing
        ask.looking = answers
        ask.whereabouts = whereabouts
        // A fact asked to be kept in mind is kept at once, as said now.
        ask.learning = { fact -> wiring.memory.remember(fact, "said on " + localStamp(System.currentTimeMillis())) }
        @Suppress("UNCHECKED_CAST")
        ask.searchUrl = AskWiringLambda9(0).also { it.wiring = wiring } as (String) -> String
        ask.current = MutableStateFlow(null)
        ask.sheet = ask.current.asStateFlow()
        ask.showingNow = MutableStateFlow(false)
        ask.hearing = judging
        ask.over = Over()
        ask.exchange = ArrayList()
        tags = ask
    }

    /**
     * Holds the app, the wiring, the RoleManager and a state flow of SystemSettings. The order
     * matters: read casts url and headers, so both must be assigned before it runs.
     */
    constructor(app: AlviTecApp, wiring: Wiring) {
        this.url = app
        this.method = wiring
        headers = app.getSystemService(RoleManager::class.java)
        val state = MutableStateFlow(read(emptyList<Any>()))
        body = state
        // tags exposes the same settings read-only, while refresh writes through body.
        tags = state.asStateFlow()
    }

    constructor()

    /**
     * Installer: the app in url, its "updates" preferences in body (the waiting-for-permission
     * flag), the scope in headers, and in tags the guard that starts the install once.
     */
    constructor(app: AlviTecApp, prefs: SharedPreferences, scope: CoroutineScope) {
        url = app
        body = prefs
        headers = scope
        tags = app.updateChecking
    }

    /**
     * Valid only on instances from the wiring-and-context constructor, where method holds the
     * picture store.
     */
    fun getPictures(): PagePictures {
        return method as PagePictures
    }

    /**
     * headers holds the shell on instances from the wiring-and-context constructor.
     */
    fun getShell(): ShellRequests {
        return headers as ShellRequests
    }

    /**
     * body holds the writer on instances from the wiring-and-context constructor, and the sheet's
     * written lambda calls this.
     */
    internal fun getWritten(): Writer {
        return body as Writer
    }

    /**
     * Re-reads system settings while passing in the previous browser list. Because read keeps that
     * list only when the provider state is On, any other state empties it.
     */
    fun refresh() {
        val state = body as MutableStateFlow<SystemSettings>
        state.value = read(state.value.browsers)
        if (state.value.passwordProvider == ProviderState.On) (method as Wiring).scope.launch(Dispatchers.IO) {
            // The installed browsers, by package and label, that the provider fills in.
            val pm = (url as AlviTecApp).packageManager
            val browsers = (method as Wiring).apps.browsers.map { name ->
                name to (runCatching { pm.getApplicationLabel(pm.getApplicationInfo(name, 0)).toString() }.getOrNull() ?: name)
            }
            state.value = read(browsers)
        }
    }

    fun start() {
        val wiring = method as Wiring
        wiring.scope.launch { }
    }

    /**
     * If the app may not install packages, records a pending flag in preferences and opens the
     * system screen for this package. Otherwise it clears the flag and launches its work at most
     * once, guarded by the compareAndSet on tags.
     */
    fun start(activity: Activity) {
        val appContext = url as AlviTecApp
        val prefs = body as SharedPreferences
        if (!appContext.packageManager.canRequestPackageInstalls()) {
            prefs.edit().putBoolean("waiting_for_install_permission", true).apply()
            val intent = Intent(
                "android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                Uri.parse("package:${appContext.packageName}")
            )
            activity.startActivity(intent)
        } else {
            prefs.edit().remove("waiting_for_install_permission").apply()
            if (!(tags as AtomicBoolean).compareAndSet(false, true)) return
            (headers as CoroutineScope).launch { appContext.downloadUpdate() }
        }
    }

    /**
     * Builds a SystemSettings snapshot. Active autofill services give On. Otherwise an enabled
     * credential provider for this app gives Partial, and anything else gives Off. Any exception
     * from the credential manager counts as disabled. The browser list is kept only when the state
     * is On.
     */
    fun read(browsers: List<*>): SystemSettings {
        var partial = false
        val rm = headers as RoleManager
        val ctx = url as AlviTecApp
        val am = ctx.getSystemService(AutofillManager::class.java)
        val autofillOn = am != null && am.hasEnabledAutofillServices()

        val passwordState: ProviderState
        if (autofillOn) {
            passwordState = ProviderState.On
        } else {
            val credentialManager = ctx.getSystemService(CredentialManager::class.java)

            val isEnabled: Boolean
            if (credentialManager != null) {
                isEnabled = try {
                    credentialManager.isEnabledCredentialProviderService(ComponentName(ctx, AlviTecCredentials::class.java))
                } catch (e: Throwable) {
                    false
                }
            } else {
                isEnabled = false
            }

            partial = isEnabled

            passwordState = if (partial) ProviderState.Partial else ProviderState.Off
        }

        val browserList = if (passwordState == ProviderState.On) browsers else emptyList<Any>()
        return SystemSettings(
            rm.isRoleAvailable("android.app.role.BROWSER") && rm.isRoleHeld("android.app.role.BROWSER"),
            passwordState,
            browserList,
            ctx.checkSelfPermission("android.permission.READ_SMS") == PackageManager.PERMISSION_GRANTED,
            ctx.getSystemService(NotificationManager::class.java)!!.isNotificationListenerAccessGranted(
                ComponentName(ctx, NotificationCodes::class.java)
            )
        )
    }

    /**
     * Returns true at once if either flow already equals the id. Otherwise it posts an approval
     * notification, if notification permission is granted, and waits up to one hour for either
     * flow to match. It returns false on timeout.
     */
    suspend fun ready(guildId: String, userName: String): Boolean {
        val notifications = tags as NotificationManager
        val app: Context = url as AlviTecApp
        val shows = combine(body as StateFlow<Any?>, (headers as () -> Flow<Any?>)()) { current, showing ->
            current == guildId || showing == guildId
        }
        if (shows.first()) return true
        // The notification id comes from the task id's hash, and the tag is fixed, so a repeated
        // call for the same task replaces its notification instead of stacking a new one.
        val id = ("approve" + guildId).hashCode()
        if (app.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
            // The data URI holds the task id, so intents for different tasks do not match, and
            // FLAG_UPDATE_CURRENT only updates the PendingIntent of the same task.
            val intent = Intent(app, MainActivity::class.java).setAction("com.alvitec.action.SHOW_TASK")
                .setData(Uri.parse("alvitec-task://$guildId")).putExtra("task", guildId)
            val activity = PendingIntent.getActivity(
                app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The public version shows generic text wherever the full content is hidden, such as
            // on a locked screen.
            val publicVersion = Notification.Builder(app, "needs")
                .setSmallIcon(R.drawable.alvitec_mark).setContentTitle("Lumen")
                .setContentText("A task needs your approval").build()
            notifications.notify(
                "approve", id,
                Notification.Builder(app, "needs").setSmallIcon(R.drawable.alvitec_mark)
                    .setContentTitle((method as (String) -> CharSequence)(guildId)).setContentText(userName)
                    .setCategory(Notification.CATEGORY_REMINDER).setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(publicVersion)
                    .setContentIntent(activity).setAutoCancel(true).build()
            )
        }
        try {
            // withTimeoutOrNull yields null when the hour runs out, which maps to false.
            return withTimeoutOrNull(1.toDuration(DurationUnit.HOURS)) { shows.first { it } } != null
        } finally {
            // The finally block removes the notification on success, on timeout, and when the
            // coroutine is cancelled.
            notifications.cancel("approve", id)
        }
    }

    /** The sheet part's picture store. */
    @get:JvmName("picturesPart")
    val pictures: PagePictures get() = getPictures()

    /** The sheet part's shell. */
    @get:JvmName("shellPart")
    val shell: ShellRequests get() = getShell()

    /** The sheet part's writer of written pages. */
    @get:JvmName("writtenPart")
    internal val written: Writer get() = getWritten()

    /** The sheet part's ask sheet. */
    val sheet: Sheet get() = tags as Sheet

    /** The system settings' current state, read-only. */
    @Suppress("UNCHECKED_CAST")
    val settings: StateFlow<SystemSettings> get() = tags as StateFlow<SystemSettings>

    /** The approvals' flag of the app being in front, which the activity sets. */
    @Suppress("UNCHECKED_CAST")
    val front: StateFlow<Any?> get() = body as StateFlow<Any?>

    /** The ask pipeline's hearing, which judges the thoughts sent to it. */
    val hearing: Hearing get() = headers as Hearing

    /** The ask pipeline's settings sheet record (kind 7). */
    val request: Records get() = body as Records

    /** Opens [url] from the sheet, in a private tab when [private]. */
    fun open(url: String, private: Boolean) = getShell().open(url, private)

    /** Shows the downloads from the sheet. */
    fun openDownloads() = getShell().place(Place.Downloads)

    /** Shows the passwords from the sheet. */
    fun openPasswords() = getShell().place(Place.Passwords)

    /** Shows the settings from the sheet. */
    fun openSettings() = getShell().place(Place.Settings)

    /** The ask sheet, read when a delegated sheet is called (the ask wiring's body, kind 1). */
    @Suppress("UNCHECKED_CAST")
    private fun sheetOf(wiring: Wiring): () -> SheetPort = AskWiringLambda8(1).also { it.wiring = wiring } as () -> SheetPort

    /** Gives a sheet lambda of the wiring its builder (this part) and its type at the sheet. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> sheetLambda(lambda: SheetWiringLambda0): () -> T = lambda.also { it.builder = this } as () -> T

    @Suppress("UNCHECKED_CAST")
    private fun <T> sheetLambda(lambda: SheetWiringLambda1): (T) -> Unit = lambda.also { it.builder = this } as (T) -> Unit
}
