/*
 * Hosts the app's single Compose screen and connects it to the shared `wiring` object: it routes
 * incoming intents, forwards activity results, and switches voice, browser, SMS consent, approvals
 * and timeline state on and off as the activity moves through its lifecycle. The file picker,
 * permission request and SMS consent screen each report back through a one-shot callback, which
 * the caller must set before launching and which is cleared after one use. `onCreate` starts voice
 * and background work once per `wiring`, records cold or warm start timing, and handles the launch
 * intent only on a fresh start. Later intents arrive through `onNewIntent`. SMS listening and
 * screen-capture handling are set up in `onResume` and `onStart` and torn down in the matching
 * `onPause` and `onStop`. When the QA timeline is on, short taps are labelled by the control under
 * the finger and timed to the next frame.
 */
package com.alvitec.app

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationStartInfo
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.format.DateFormat
import android.view.Choreographer
import android.view.MotionEvent
import android.view.PixelCopy
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.metrics.performance.JankStats
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.alvitec.app.qa.FirstFrameListener
import com.alvitec.app.qa.PerformanceFrameCallback
import com.alvitec.app.qa.ScreenReader
import com.alvitec.app.ui.OldWebViewScreen
import com.alvitec.app.ui.AlviTecTheme
import com.alvitec.app.ui.LogoIntro
import com.alvitec.app.ui.Root
import com.alvitec.app.ui.brightness
import com.alvitec.app.ui.kit.Whens
import com.alvitec.app.ui.themeChoice
import com.alvitec.app.voice.SpeechModelWorker
import com.alvitec.app.voice.ready
import com.alvitec.core.browser.SearchProvider
import com.alvitec.core.system.Qa
import com.alvitec.core.system.StartIntro
import com.alvitec.core.vault.CodeSource
import com.alvitec.core.vault.Codes
import com.alvitec.core.voice.Voice
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    var custom: View? = null //the page's fullscreen view, while it is shown
    var customExit: (() -> Unit)? = null //leaves that fullscreen view

    var filesAnswer: ((Int, Intent?) -> Unit)? = null //waits for the picker's result

    var permissionsAnswer: ((Boolean) -> Unit)? = null //told whether any of the requested permissions was granted
    /**
     * Set in onStop and cleared in onStart, so onStart can tell a return from the background apart
     * from the first start after onCreate.
     */
    var stopped = false
    /**
     * The result reaches filesAnswer once and the callback is then cleared, so a later result with
     * no new callback set is dropped.
     */
    val files = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        filesAnswer?.invoke(result.resultCode, result.data)
        filesAnswer = null
    }
    /**
     * Reports true when at least one entry in the result map was granted; an empty map gives
     * false.
     */
    val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        permissionsAnswer?.invoke(granted.values.any { it })
        permissionsAnswer = null
    }
    val customBack = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (custom != null) customExit?.invoke()
        }
    }
    /**
     * Receives the result of the consent screen launched through consent.window; on success the
     * message text goes to Codes.message tagged as an SMS source.
     */
    val smsConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val consent = wiring.smsConsent
        val data = result.data
        // A cancelled or empty result skips the message but still re-arms below.
        if (result.resultCode == RESULT_OK && data != null) {
            data.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE")?.let { message ->
                (consent.scope as Codes).message(message, CodeSource.Sms, "SMS")
            }
        }
        consent.arm() //listens again for the next code
    }

    /**
     * Registered in onStart and unregistered in onStop, so screenshots are only handled while the
     * activity is visible.
     */
    val screenCaptured = object : Activity.ScreenCaptureCallback {
        override fun onScreenCaptured() {
            val shots = this@MainActivity.wiring.screenCaptures
            val window = this@MainActivity.window
            // screenCaptures.method is called on every screenshot and decides whether a copy is
            // made at all.
            if (!(shots.method as () -> Boolean)()) return
            if (window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0) return //a secure window is never copied
            val view = window.decorView
            if (view.width <= 0 || view.height <= 0) return //nothing laid out yet
            // The bitmap matches the decor view's current size, e.g. a 1080×2400 view gives a
            // 1080×2400 ARGB_8888 copy; PixelCopy fills it asynchronously and the callback runs on
            // the main looper.
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            try {
                PixelCopy.request(window, shot, { result ->
                    if (result == PixelCopy.SUCCESS) shots.capture(shot)
                }, Handler(Looper.getMainLooper()))
            } catch (e: Throwable) {
                // If the request throws, no callback will receive the bitmap, so it is recycled
                // here.
                shot.recycle()
            }
        }
    }
    var downAt: Pair<Float, Float> = 0f to 0f //where the current touch went down

    /**
     * Records touch-down state for voice before the view tree sees the event. When the QA timeline
     * is on, it also labels short taps and measures the frame that follows them.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            wiring.voiceAtTouch = wiring.voice.state.value //before the touch itself changes it
            wiring.voice.touched()
            // Kept for the movement check on ACTION_UP.
            downAt = event.x to event.y
        }
        // a tap that barely moved is named on the QA timeline by the control it landed on
        val tapped: Pair<String, String?>? =
            if (event.actionMasked == MotionEvent.ACTION_UP && Qa.timeline.on) {
                val (downX, downY) = downAt
                // A tap counts only if it moved less than 24 pixels on both axes; e.g. down at
                // (100,100) and up at (120,90) qualifies, but up at (130,100) does not.
                if (abs(event.x - downX) < 24f && abs(event.y - downY) < 24f) {
                    val reader = wiring.screenReader
                    val decorView = window.decorView
                    val x = event.x
                    val y = event.y
                    // While reader.hidden is positive, the tap is logged without naming its
                    // target.
                    if (reader.hidden > 0) {
                        "(not recorded)" to null
                    } else {
                        // Picks the first visible Compose root that shares this window's root
                        // view; taps in other windows get the placeholder label.
                        val view = reader.visible().firstOrNull { it.view.rootView === decorView.rootView }
                        if (view == null) {
                            "(not AlviTec's)" to null
                        } else {
                            // A failure during the hit test is treated like a miss.
                            val node = runCatching {
                                ScreenReader.hit(view.semanticsOwner.rootSemanticsNode, Offset(x, y))
                            }.getOrNull()
                            if (node == null) {
                                "(not a AlviTec control: the page, or empty space)" to null
                            } else {
                                val config = node.config
                                // A node with no description is recorded as unlabelled. Its role,
                                // if set, is lowercased with the root locale so the text is the
                                // same in every device language.
                                val label = reader.describe(config, true, 200) ?: "(unlabelled)"
                                val role = config.getOrNull(SemanticsProperties.Role)?.toString()?.lowercase(Locale.ROOT)
                                label to role
                            }
                        }
                    }
                } else null
            } else null
        // The tap is logged before the event is dispatched, so the label names the control that
        // was touched rather than whatever the tap opens.
        if (tapped != null) wiring.qaTap(tapped.first, tapped.second)
        val performed = super.dispatchTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL)
            wiring.voiceAtTouch = null //the touch is over
        // A frame callback posted after dispatch runs on the next frame, giving performance.frame
        // the tap's event time and label so it can measure how long the screen took to respond.
        if (tapped != null) {
            val performance = wiring.performance
            val label = tapped.first
            val tapAt = event.eventTime
            // The timeline switch is read again, so a timeline turned off during dispatch skips
            // the measurement.
            if (Qa.timeline.on) Choreographer.getInstance().postFrameCallback(PerformanceFrameCallback(performance, tapAt, label))
        }
        return performed
    }

    /**
     * Routes an intent by its action to the browser, task, installer or search code; intents with
     * no action or an unknown action do nothing.
     */
    fun handle(intent: Intent) {
        if (wiring.engine.missing.isNotEmpty()) return //nothing can be opened without an engine
        when (intent.action ?: return) {
            "com.alvitec.SHOW_ANSWER" ->
                intent.getStringExtra("page")?.let { page ->
                    wiring.shell.pageTaps.value = page
                }

            "android.intent.action.VIEW" ->
                intent.dataString
                    ?.takeIf { intent.data?.scheme in setOf("http", "https") }
                    ?.let { wiring.browser.openUser(it, false) }

            "com.alvitec.action.SHOW_TAB" ->
                wiring.browser.tab(intent.getStringExtra("tab") ?: return)?.let { wiring.browser.show(it) }

            "com.alvitec.action.OPEN_PAGE" ->
                intent.dataString
                    ?.takeIf { intent.data?.scheme in setOf("http", "https") }
                    ?.let { wiring.browser.showPage(it) }

            "com.alvitec.action.UPDATE" -> wiring.installer.start(this)

            "com.alvitec.action.SHOW_TASK" ->
                intent.getStringExtra("task")?.let { id ->
                    wiring.taskWork.tab(id)?.let { tabId ->
                        val browser = wiring.shell.browser
                        browser.tab(tabId)?.let { browser.show(it) } //brings the task's tab into view
                    }
                    // The sheet opens even when the task has no tab.
                    wiring.taskWork.showSheet(id)
                }

            "com.alvitec.action.INSTALL_STATUS" ->
                when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                    // The installer asks for confirmation by passing an Intent extra, which is
                    // started only when it resolves to a package other than this one.
                    PackageInstaller.STATUS_PENDING_USER_ACTION ->
                        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { confirm ->
                            //the confirmation belongs to the system installer, never to this app's own screens
                            val target = confirm.resolveActivity(packageManager)?.packageName
                                ?: confirm.component?.packageName ?: confirm.`package`
                            if (target != packageName) {
                                // URI grant flags are removed, so starting the confirmation cannot
                                // hand this app's URI permissions to it.
                                confirm.removeFlags(
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                                )
                                startActivity(confirm)
                            }
                        }

                    // Success and an aborted session stay silent; any other status shows a toast,
                    // including a missing status, which defaults to STATUS_FAILURE.
                    PackageInstaller.STATUS_SUCCESS, PackageInstaller.STATUS_FAILURE_ABORTED -> {
                    }

                    else -> Toast.makeText(this, "Update failed", Toast.LENGTH_LONG).show()
                }

            Intent.ACTION_WEB_SEARCH ->
                intent.getStringExtra(android.app.SearchManager.QUERY)
                    ?.takeIf { it.isNotBlank() }
                    ?.let {
                        val browser = wiring.browser
                        // Blank queries are dropped; any other query becomes a URL through the
                        // search provider currently chosen in settings.
                        browser.openUser((wiring.settings.searchProvider.value as SearchProvider).url(it))
                    }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The activity is not recreated here, so the system bar styling is applied again to follow
        // the new configuration.
        enableEdgeToEdge()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the window is set up before any content exists.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        if (wiring.engine.missing.isNotEmpty()) {
            //without a usable engine the only screen is the one asking for a WebView update
            setContent {
                val theme by wiring.settings.theme.collectAsStateWithLifecycle()
                AlviTecTheme(themeChoice(theme), brightness(theme)) {
                    OldWebViewScreen(::updateWebView)
                }
            }
            // Returning here skips voice, performance, prompts and intent handling entirely.
            return
        }
        // Read once into a local, so every closure below captures the same instance.
        val wiring = wiring

        // The flag lives on wiring rather than the activity, so recreating the activity does not
        // start speech, jobs or the model download a second time.
        if (!wiring.voiceStarted) {
            wiring.voiceStarted = true
            // The microphone permission is passed to voice before the speech coroutine is
            // launched.
            wiring.voice.permission(wiring.appContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            wiring.scope.launch { wiring.startSpeech() }
            wiring.scope.launch { wiring.startJobs(5) }
            wiring.scope.launch { wiring.startJobs(6) }
            val model = wiring.speechModel
            if (!ready(model.context)) {
                //the speech model is fetched once, on an unmetered network
                val request = OneTimeWorkRequestBuilder<SpeechModelWorker>()
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.UNMETERED)
                            .setRequiresStorageNotLow(true)
                            .build()
                    )
                    .build()
                // Unique work with KEEP leaves an already queued or running download under this
                // name untouched instead of adding a second one.
                WorkManager.getInstance(model.context)
                    .beginUniqueWork("speech-model", ExistingWorkPolicy.KEEP, listOf(request))
                    .enqueue()
            }
            wiring.scope.launch { wiring.startJobs(7) }
        }

        val performance = wiring.performance
        val window = window
        // performance.attached is false only for the first activity in this process, so the
        // lifecycle callbacks and the cold-start check happen only then.
        if (!performance.attached) {
            (window.context.applicationContext as Application).registerActivityLifecycleCallbacks(performance.screens)
        }
        // Every frame goes to performance.follow. With a multiplier of 2, a frame counts as jank
        // only if it takes more than twice the expected frame time, e.g. over about 33 ms at 60
        // Hz.
        val jank = JankStats.createAndTrack(window) { frame ->
            // The visit's counters are read and zeroed together under the same lock.
            synchronized(performance.lock) {
                performance.frames++
                if (frame.isJank) performance.janky++
                performance.worstNanos = maxOf(performance.worstNanos, frame.frameDurationUiNanos)
            }
        }
        jank.jankHeuristicMultiplier = 2.0f
        val on = Qa.timeline.on
        // Tracking follows the QA timeline switch and is set only when it differs.
        if (on != jank.isTrackingEnabled) jank.isTrackingEnabled = on
        performance.jank = jank
        // the first launch of this process counts as cold unless the system reports a start it does not treat as one
        val cold =
            if (!performance.attached && Qa.timeline.on) {
                // On API 35 and later the latest recorded process start is checked. The start
                // counts as cold if no start is recorded, if the record belongs to another
                // process, or if the system marked it cold and it came from the launcher, recents
                // or an activity start.
                if (Build.VERSION.SDK_INT >= 35) {
                    val start = window.context.getSystemService(ActivityManager::class.java)!!
                        .getHistoricalProcessStartReasons(1).firstOrNull()
                    start == null || start.pid != android.os.Process.myPid() ||
                        (start.startType == ApplicationStartInfo.START_TYPE_COLD && start.reason in setOf(
                            ApplicationStartInfo.START_REASON_LAUNCHER,
                            ApplicationStartInfo.START_REASON_LAUNCHER_RECENTS,
                            ApplicationStartInfo.START_REASON_START_ACTIVITY,
                        ))
                } else true
            } else false
        // A cold start is timed from process start and a warm one from now; e.g. a process started
        // at 1000 ms uptime that reaches here at 1800 ms gets startedAt 1000 when cold and 1800
        // when warm.
        performance.startedAt = if (cold) android.os.Process.getStartUptimeMillis() else SystemClock.uptimeMillis()
        val kind = if (cold) "cold" else "warm"
        window.decorView.viewTreeObserver.addOnDrawListener(FirstFrameListener(kind, window.decorView, performance))
        performance.attached = true

        wiring.prompts.host = this //prompts are shown over this activity

        // The intro choice is read once here and passed into the content as a fixed value.
        val intro = wiring.settings.startIntro.value
        /** The intro plays only on a fresh launcher start with animations on. */
        val enterFromHome = intro != StartIntro.Off && savedInstanceState == null && intent?.action == Intent.ACTION_MAIN &&
                intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f

        setContent {
            val theme by wiring.settings.theme.collectAsStateWithLifecycle()
            // rememberSaveable keeps this state across recreation, so a change made through
            // playIntro survives it.
            val playIntro = rememberSaveable { mutableStateOf(enterFromHome) }
            AlviTecTheme(themeChoice(theme), brightness(theme)) {
                RootHost(intro = intro, playIntro = playIntro) { Root(wiring) }
            }
        }

        // A restored activity skips the launch intent so the same intent is not handled twice.
        if (savedInstanceState == null) {
            handle(intent)
        }
    }

    /**
     * Opens the store page of the current WebView provider, falling back to a fixed package name
     * when none is reported; runCatching drops the call if no app handles market links.
     */
    fun updateWebView() {
        val webView = WebView.getCurrentWebViewPackage()?.packageName ?: "com.google.android.webview"
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$webView"))) }
    }

    override fun onDestroy() {
        // Clears the host only if it still points here, since a newer activity may already have
        // claimed it.
        if (wiring.prompts.host === this) wiring.prompts.host = null
        customExit?.invoke() //leaves the fullscreen view before the activity goes
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents sent to the running instance go through the same routing as the launch intent.
        handle(intent)
    }

    override fun onPause() {
        (wiring.approvals.body as MutableStateFlow<Boolean>).value = false //approvals are not shown in the background
        val consent = wiring.smsConsent
        // pictures holds the activity that registered the receiver, so a different activity
        // pausing cannot tear down this listener.
        if (consent.pictures === this) {
            // runCatching covers a receiver that is no longer registered.
            runCatching { unregisterReceiver(consent.open as BroadcastReceiver) }
            consent.pictures = null
            consent.window = null
            (consent.covered as Job?)?.cancel()
            consent.covered = null
            (consent.shots as Handler).removeCallbacksAndMessages(null)
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Reread on every resume because the system clock format may have changed while the
        // activity was paused.
        Whens.twelveHour = !DateFormat.is24HourFormat(this)
        wiring.smsInbox.start()
        val consent = wiring.smsConsent
        // The receiver is registered only when no activity holds the consent, so resuming twice
        // does not register it twice; only senders holding the given permission can deliver the
        // broadcast.
        if (consent.pictures == null) {
            //SMS codes are listened for only while this activity is in front
            registerReceiver(
                consent.open as BroadcastReceiver,
                IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED"),
                "com.google.android.gms.auth.api.phone.permission.SEND",
                null,
                Context.RECEIVER_EXPORTED
            )
        }
        consent.pictures = this
        // consent.window lets consent launch the smsConsent contract from this activity.
        consent.window = { intent: Intent -> smsConsent.launch(intent) }
        (consent.covered as Job?)?.cancel()
        // Any earlier consent job is cancelled before consent.run starts again in consent.dir.
        consent.covered = (consent.dir as CoroutineScope).launch { consent.run() }
        (wiring.approvals.body as MutableStateFlow<Boolean>).value = true
        val installer = wiring.installer
        // An install that paused to ask for the install-unknown-apps permission resumes once that
        // permission is granted, provided the waiting flag is still set.
        if ((installer.body as SharedPreferences).getBoolean("waiting_for_install_permission", false) &&
            (installer.url as AlviTecApp).packageManager.canRequestPackageInstalls()
        ) {
            installer.start(this)
        }
    }

    override fun onStart() {
        super.onStart()
        // The capture callback lives from here until onStop.
        registerScreenCaptureCallback(mainExecutor, screenCaptured)
        wiring.timeline.foreground(true)
        // stopped is false on the first start after onCreate, so this block runs only after an
        // onStop.
        if (stopped) {
            val performance = wiring.performance //returning from the background is measured as a warm start
            val window = window
            performance.jank?.let { jank ->
                val on = Qa.timeline.on
                if (on != jank.isTrackingEnabled) {
                    jank.isTrackingEnabled = on
                }
            }
            performance.startedAt = SystemClock.uptimeMillis()
            window.decorView.viewTreeObserver.addOnDrawListener(FirstFrameListener("warm", window.decorView, performance))
            wiring.browser.let { b ->
                b.foreground = true
                b.shown.value?.let { tab ->
                    when {
                        // Revival takes priority, so a tab being revived is not also reloaded
                        // here.
                        b.reviveOnReturn -> {
                            b.reviveOnReturn = false
                            if (tab.engine == null) b.live(tab) //the engine was released while away
                        }
                        // Only reasons containing one of these three codes reload the tab; a page
                        // that failed for any other reason stays on its error.
                        tab.state.value.failed?.let { failed ->
                            //a page that failed for lack of a connection is retried on return
                            failed.reason.contains("NAME_NOT_RESOLVED") || failed.reason.contains("ADDRESS_INVALID") || failed.reason.contains("INTERNET_DISCONNECTED")
                        } == true -> tab.reload()
                    }
                }
            }
        }
        stopped = false
        // the permission may have been changed in settings while away
        wiring.voice.permission(checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
        val voice = wiring.voice
        // shown is set and rising cleared, then the derived state and resting flag are recomputed
        // from the new inputs; onStop does the same with shown false, which always leaves resting
        // true.
        voice.inputs = voice.inputs.copy(shown = true, silent = false)
        voice.current.value = Voice.stateOf(voice.inputs)
        voice.resting.value = voice.inputs.muted || !voice.inputs.shown
        wiring.whereabouts.area()
        // The start work runs in wiring's scope.
        wiring.scope.launch { wiring.runStart() }
    }

    override fun onStop() {
        unregisterScreenCaptureCallback(screenCaptured)
        val voice = wiring.voice
        voice.inputs = voice.inputs.copy(shown = false, silent = false)
        voice.current.value = Voice.stateOf(voice.inputs)
        voice.resting.value = voice.inputs.muted || !voice.inputs.shown
        // performance.left gets the screen the reader last reported.
        wiring.performance.left(wiring.screenReader.screen)
        wiring.timeline.foreground(false)
        wiring.browser.let { b ->
            b.foreground = false
            // the scroll position of every loaded, non-private tab is saved
            b.all.value.filter { !it.private && it.state.value.progress >= 100 }.forEach { tab ->
                val engine = tab.engine ?: return@forEach
                val view = engine.view
                // Tabs without an engine are skipped, and the scroll position is stored per tab
                // id.
                b.pages.scroll(view.scrollX, tab.id, view.scrollY)
            }
        }
        // Set last, so the next onStart treats the return as a warm start.
        stopped = true
        super.onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Regaining window focus counts as a touch for the voice, just as a touch-down does in
            // dispatchTouchEvent.
            wiring.voice.touched()
        }
    }
}

/**
 * The root screen, with the logo intro drawn over it while [playIntro] holds; the intro clears the
 * flag when it has faded, so a recreated activity doesn't play it again.
 */
@Composable
fun RootHost(intro: StartIntro, playIntro: MutableState<Boolean>, content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize()) {
        content()
        if (playIntro.value) LogoIntro(intro == StartIntro.Short) { playIntro.value = false }
    }
}
