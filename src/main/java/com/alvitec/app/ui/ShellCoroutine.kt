/*
 * Suspending helpers that the shell's UI coroutines call. They collect shell requests and
 * notification asks, poll download progress, save page files, install a downloaded release,
 * refresh the phone's place, export the vault, reveal passwords, print tabs and bring a tab to a
 * sign-in page. Most take the Wiring and write their outcome into Compose state, a status line or
 * a snackbar instead of returning it. Where a step must run on a particular thread, the helper
 * switches dispatcher itself: the export write runs on Dispatchers.IO and download progress is
 * reported on Dispatchers.Main.
 */
package com.alvitec.app.ui

import android.app.DownloadManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.print.PrintManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.alvitec.app.MainActivity
import com.alvitec.app.AlviTecApp
import com.alvitec.app.Wiring
import com.alvitec.app.browser.Documents
import com.alvitec.app.browser.Documents.PageFile
import com.alvitec.app.browser.WebViewTab
import com.alvitec.app.system.UiEvent
import com.alvitec.app.ui.kit.LineState
import com.alvitec.core.backend.Backend
import com.alvitec.core.backend.SignIn
import com.alvitec.core.browser.BrowserTools
import com.alvitec.core.browser.EngineEvent
import com.alvitec.core.browser.Tab
import com.alvitec.core.browser.TabState
import com.alvitec.core.browser.VideoPages
import com.alvitec.core.browser.addressOf
import com.alvitec.core.custom.Writer
import com.alvitec.core.navigation.At
import com.alvitec.core.navigation.Navigator
import com.alvitec.core.navigation.Screen
import com.alvitec.core.vault.AppLogins
import com.alvitec.core.vault.FillResult
import com.alvitec.core.vault.IdentityAsk
import com.alvitec.core.vault.Kind
import com.alvitec.core.vault.SignInPage
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.util.Locale
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/** Hands every shell request, as it comes, to the shell's request handling. */
internal suspend fun collectShellRequests(
    wiring: Wiring,
    nav: Navigator,
    parts: ShellParts,
    find: MutableState<*>,
    wish: MutableState<*>,
) {
    // collect suspends for as long as the flow runs, so this returns only when the flow completes
    // or the caller is cancelled; each request is fully handled before the next one is taken.
    wiring.shell.requests.collect { request ->
        onShellRequest(request, nav, parts, wiring, find, wish)
    }
}

/**
 * Acts on one shell request: a place or a written page goes on the navigator, a setting opens the
 * settings screen at that setting, an item opens in the passwords view, and a find or a wish is
 * handed to the screen through [find] and [wish].
 */
@Suppress("UNCHECKED_CAST")
internal fun onShellRequest(
    request: ShellRequests.Show,
    nav: Navigator,
    parts: ShellParts,
    wiring: Wiring,
    find: MutableState<*>,
    wish: MutableState<*>,
) {
    when (request) {
        is ShellRequests.Show.At -> shellPlace(parts, nav, wiring, request.place)
        is ShellRequests.Show.Written -> nav.go(At(Screen.Written, request.id))
        is ShellRequests.Show.Setting -> nav.go(At(Screen.Settings, request.id.name))
        is ShellRequests.Show.Item -> nav.showItem(request.id, false)
        is ShellRequests.Show.Find -> (find as MutableState<String?>).value = request.word
        is ShellRequests.Show.Wish -> (wish as MutableState<Long?>).value = request.id
        ShellRequests.Show.Back -> if (!nav.back()) parts.sheet.open(false)
        is ShellRequests.Show.Sheet -> parts.sheet.open(request.overSite)
    }
}

/** Status of a managed download; progress is reported on the main thread. */
internal suspend fun downloadStatus(
    downloads: DownloadManager,
    managed: Documents.Managed,
    onProgress: (Float) -> Unit,
): Int? {
    // Null comes back both when the query gives no cursor and when the cursor has no row for
    // managed.id; otherwise the result is the raw DownloadManager status column.
    val cursor = downloads.query(DownloadManager.Query().setFilterById(managed.id)) ?: return null
    return cursor.use {
        if (!it.moveToFirst()) return@use null
        val total = it.getLong(it.getColumnIndexOrThrow("total_size"))
        val soFar = it.getLong(it.getColumnIndexOrThrow("bytes_so_far"))
        // A total that is not positive means no size is known yet, so progress is skipped rather
        // than divided by zero; 250 of 1000 bytes reports 0.25.
        if (total > 0L) {
            withContext(Dispatchers.Main) { onProgress(soFar.toFloat() / total) }
        }
        it.getInt(it.getColumnIndexOrThrow("status"))
    }
}

/**
 * Asks the engine's document store to save the page's file, then reports the outcome twice: a
 * longer receipt emitted to the tab as a Fact and a shorter line told to engine.prompts.
 */
internal suspend fun WebViewTab.savePage(
    ink: String, card: String, line: String, trace: String,
) {
    // Private tabs and tabs with an empty shown URL hand a null origin to savePageFile.
    val origin = shownUrl.takeIf { it.isNotEmpty() && !spec.private }
    val document = engine.documents.savePageFile(bridge, ink, card, line, trace, origin) { this@savePage }
    // Each outcome becomes a pair: the receipt text first, the prompt text second; in a private
    // tab the prompt warns that the saved file stays after the session.
    val (receipt, prompts) = when (document) {
        is PageFile.Saved -> {
            "Saved ${document.name} to Downloads." to
                if (spec.private) {
                    "Saved to Downloads · stays after this session"
                } else {
                    "Saved ${document.name}"
                }
        }
        PageFile.Untapped -> "The page tried to save a file without a tap; it wasn't saved." to
            "The page tried to save a file without a tap"
        PageFile.Failed -> "The page offered a file it no longer has." to
            "Couldn't save the file"
    }
    // A destroyed tab gets no event, but the prompt below is still told, so the outcome is
    // reported either way.
    if (!destroyed) {
        emit(EngineEvent.Fact(receipt))
    }
    engine.prompts.tell(prompts)
}

/** Streams the downloaded release into the install session; false when the server refused. */
private suspend fun writeApk(session: PackageInstaller.Session, response: HttpResponse): Boolean {
    // A non-success status writes nothing, and the caller then abandons the session.
    if (!response.status.isSuccess()) return false
    // Offset 0 with length -1 opens a stream of unknown size; fsync persists the bytes before the
    // stream closes so the session can be committed.
    session.openWrite("quillmark.apk", 0L, -1L).use { out ->
        response.bodyAsChannel().toInputStream().copyTo(out)
        session.fsync(out)
    }
    return true
}

/** Downloads the latest release and hands it to the package installer. */
internal suspend fun installRelease(app: AlviTecApp, backend: Backend): Boolean {
    val installer = app.packageManager.packageInstaller
    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
    params.setAppPackageName(app.packageName)
    // use closes the session whether it ends committed or abandoned.
    return installer.openSession(installer.createSession(params)).use { session ->
        val written = runCatching {
            backend.exchange(HttpMethod.Get, "/api/release.apk", timeout = 10.minutes) { response ->
                writeApk(session, response)
            }
        }.getOrDefault(false)
        if (!written) {
            session.abandon()
            return@use false
        }
        // Commit hands the written package to the system installer; its status comes back to
        // MainActivity as an intent with the INSTALL_STATUS action, and FLAG_MUTABLE lets the
        // installer add its status extras to that intent.
        session.commit(
            PendingIntent.getActivity(
                app,
                1,
                Intent(app, MainActivity::class.java).setAction("com.alvitec.action.INSTALL_STATUS"),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            ).intentSender,
        )
        // true only means the session was committed, not that the install finished.
        true
    }
}

internal suspend fun exportVault(
    show: (LineState) -> Unit,
    wiring: Wiring,
    context: Context,
    uri: Uri,
    contents: String,
) {
    // The write runs on Dispatchers.IO; the status line then shows the item count on success, an
    // error otherwise.
    val written = withContext(Dispatchers.IO) { writeExport(context, uri, contents) }
    show(
        if (written) {
            // The count is taken from vault.items() when the line is shown, not from the written
            // contents.
            LineState("Exported ${wiring.vault.items().size} items", "upload")
        } else {
            LineState("Couldn't write the file", "error")
        },
    )
}

/** Writes [contents] to [uri] through ShellSuspendTask kind 3; false when the file can't be written. */
internal suspend fun writeExport(context: Context, uri: Uri, contents: String): Boolean =
    coroutineScope { ShellSuspendTask(3, context, contents, uri)(this) as Boolean }

/** Waits until the printed tab's page has loaded, and gives its state then. */
internal suspend fun pageLoaded(event: UiEvent): TabState = (event as UiEvent.Print).tab.state.first { it.progress >= 100 }

internal suspend fun fillAndReport(
    fill: suspend () -> FillResult,
    wiring: Wiring,
    state: MutableState<*>,
) {
    @Suppress("UNCHECKED_CAST")
    report(wiring, state as MutableState<LineState?>, fill())
}

/** Shows a password only after the vault was unlocked for it. */
internal suspend fun revealPassword(
    wiring: Wiring,
    id: String,
    shown: SnapshotStateMap<String, String>,
) {
    val vault = wiring.vault
    // Nothing is shown when the unlock is declined or opening the item fails; shown holds one
    // entry per item id, so revealing the same item again overwrites it.
    if (vault.unlock("Show the password")) {
        val password = runCatching { vault.open(id).password }.getOrNull()
        if (password != null) {
            shown[id] = password
        }
    }
}

internal suspend fun checkVideo(
    wiring: Wiring,
    tab: Tab,
    tabState: MutableState<TabState>,
    hasVideo: MutableState<Boolean>,
) {
    // URLs that VideoPages doesn't recognise return early and leave hasVideo at its previous
    // value.
    if (VideoPages.of(tabState.value.url) == null) return
    hasVideo.value = wiring.videos.hasVideo(tab)
}

/** Shows the tab, waits up to 20 seconds for it to load, then prints it. */
internal suspend fun printPage(
    wiring: Wiring,
    event: UiEvent,
    context: Context,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    // event must be a UiEvent.Print; any other event fails this cast.
    val print = event as UiEvent.Print
    wiring.browser.show(print.tab)
    // state is null when pageLoaded doesn't finish within the 20_000 ms.
    val state = withTimeoutOrNull(20_000L) { pageLoaded(event) }
    val engine = print.tab.engine
    // A tab without an engine ends in the same snackbar message as a load timeout.
    if (state != null && engine != null) {
        // A blank title becomes Page, used as both the print job name and the adapter's document
        // name.
        val title = print.tab.state.value.title.ifBlank { "Page" }
        context.getSystemService(PrintManager::class.java)
            ?.print(title, engine.view.createPrintDocumentAdapter(title), null)
    } else {
        say(scope, snackbar, "Couldn't print: the page didn't load")
    }
}

internal suspend fun collectNotificationAsks(
    wiring: Wiring,
    context: Context,
    permissions: SharedPreferences,
    snackbar: SnackbarHostState,
    notifyLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    // Each ask is handled in turn, for as long as the flow runs.
    wiring.shell.notificationAsks.collect { ask ->
        onNotificationAsk(ask, context, permissions, snackbar, notifyLauncher)
    }
}

/** Offers the notification permission for [ask] once, through ShellCollector's snackbar offer. */
internal suspend fun onNotificationAsk(
    ask: String,
    context: Context,
    permissions: SharedPreferences,
    snackbar: SnackbarHostState,
    notifyLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    ShellCollector(0).also {
        it.context = context
        it.permissions = permissions
        it.snackbar = snackbar
        it.notifyLauncher = notifyLauncher
    }.emit(ask)
}

internal suspend fun submitInvite(
    submit: suspend (String) -> SignIn,
    code: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val result = submit(code.value)
    // The SignIn result is matched by ordinal: 0 clears the error, 1 and 2 set a message, and any
    // other ordinal throws.
    error.value = when (result.ordinal) {
        0 -> null
        1 -> "Invite code not valid"
        2 -> "Can't reach Quillmark"
        else -> throw NoWhenBranchMatchedException()
    }
    busy.value = false
}

internal suspend fun openInTab(
    view: WebViewTab,
    query: String?,
    tab: Tab,
    input: String,
    tools: BrowserTools,
) {
    // Only a non-null query loads anything: input is loaded as an address when addressOf turns it
    // into one, otherwise as it stands; settle is told whether a load happened.
    if (query != null) {
        tab.load(addressOf(input) ?: input)
    }
    tools.settle(tab, query != null)
    tools.drawn(view)
}

internal suspend fun savePicture(
    writer: Writer,
    label: String,
    title: String,
    source: String,
    target: String,
) {
    writer.picture(label, title, source, target)
}

/**
 * Removal happens under logins.lock, so only one caller can take a given job; the result is null
 * when nothing runs for key.
 */
internal suspend fun takeRunning(logins: AppLogins, key: String): Deferred<*>? =
    logins.lock.withLock { logins.running.remove(key) }

/**
 * Brings the tab to the site's sign-in page, retrying once at the site's root,
 * and posts what can be done there.
 */
internal suspend fun SignInPage.askForSignIn(
    tab: Tab,
    existing: Tab?,
    site: String?,
    label: String,
) {
    val id = tab.id
    var reached = reach(tab)
    // The retry runs once, and only when the first reach failed, no existing tab was given, the
    // tab is still open, it shows not-found and a site is known; it then loads the site's root
    // over https.
    if (!reached && existing == null && browser.tab(id) != null && tab.notFound && site != null) {
        tab.load("https://$site/")
        reached = reach(tab)
    }
    // here is read after reaching, from wherever the tab ended up; nothing is posted if the tab
    // was closed or it is no longer on the requested site.
    val here = siteOf.site(tab.state.value.url)
    if (browser.tab(id) != null && here != null && here == site) {
        val logins = vault.forSites(listOf(here)).filter { it.kind == Kind.Login }
        // A tab that was not reached gets a note that depends on whether saved logins for here
        // exist; a reached tab gets no list without logins, or their ids sorted by title.
        val ask = if (!reached) {
            IdentityAsk(
                tab.id,
                here,
                label,
                true,
                note = if (logins.isNotEmpty()) {
                    "No sign-in form on $here yet \u00b7 open it on the page, then tap Sign in"
                } else {
                    "No sign-in form on $here yet \u00b7 sign in on the page, and Quillmark saves the login"
                },
            )
        } else if (logins.isEmpty()) {
            IdentityAsk(tab.id, here, label, true)
        } else {
            IdentityAsk(tab.id, here, label, true, logins.sortedBy { it.title }.map { it.id })
        }
        identities.post(ask)
    }
}
