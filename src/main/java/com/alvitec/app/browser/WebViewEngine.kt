/*
 * Creates one WebView per tab and renders every tab into a hidden virtual display instead of an
 * on-screen window. create checks the required WebView features, builds the view on the offscreen
 * context, fills a fresh WebViewTab and PageBridge, and gives private tabs their profile. It then
 * applies settings, injects scripts, attaches listeners and parks the view offscreen. The lazy
 * members are built once on first use and shared by every tab. All private tabs reuse the one
 * profile name held in privateProfile.
 */
package com.alvitec.app.browser

import android.app.Presentation
import android.content.Context
import android.content.MutableContextWrapper
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplayConfig
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.view.Display
import android.view.ViewConfiguration
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.webkit.ProfileStore
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.alvitec.app.BrowserEngine
import com.alvitec.core.browser.LinkChain
import com.alvitec.core.browser.LinkStart
import com.alvitec.core.browser.Opener
import com.alvitec.core.browser.TabHost
import com.alvitec.core.browser.TabSpec
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

// Builds a fresh page view per tab and wires it to the app.
class WebViewEngine(
    val context: Context,
    val prompts: Prompts,
) : BrowserEngine {

    /** The phone's apps, which links may open in; while unset, every link loads in its tab. */
    var apps: PhoneApps? = null

    /** Where the pages' site icons are kept; while unset, none are kept. */
    var icons: SiteIcons? = null

    /** Whether the vault holds logins, in which case the page views leave autofill to it. */
    var holdsLogin: () -> Boolean = { false }

    // WebView features this engine cannot run without.
    val missing = ArrayList(REQUIRED.filterNot { WebViewFeature.isFeatureSupported(it) })

    val httpOnly = HashSet<String>()

    // The profile private tabs share; created on first use, one per engine.
    var privateProfile: String? = null

    // The offscreen host pages render into: a virtual display fed into an image reader, never shown.
    internal val offscreen: Offscreen by lazy {
        val offscreen = Offscreen()
        val thread = HandlerThread("alvitec-offscreen")
        thread.start()
        val displays = context.getSystemService(DisplayManager::class.java)!!
        val mode = displays.getDisplay(Display.DEFAULT_DISPLAY).mode
        // The shorter physical side becomes the width, so the display is always portrait: a
        // 2400x1080 mode gives 1080x2400.
        val width = minOf(mode.physicalWidth, mode.physicalHeight)
        val height = maxOf(mode.physicalWidth, mode.physicalHeight)
        // Two buffers let acquireLatestImage skip to the newest frame instead of blocking on an
        // unread one.
        val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        // Frames are never shown; drain them so the display keeps drawing.
        reader.setOnImageAvailableListener({ it.acquireLatestImage()?.close() }, Handler(thread.looper))
        val density = context.resources.displayMetrics.densityDpi
        val config = VirtualDisplayConfig.Builder("alvitec-offscreen", width, height, density)
            .setSurface(reader.surface)
            .setRequestedRefreshRate(10f)
            .build()
        val virtual = displays.createVirtualDisplay(config, null, null)!!
        // The Presentation's context carries the virtual display's metrics, so views built from
        // offscreen.context are sized and scaled against it.
        val presentation = Presentation(context, virtual.display)
        offscreen.root = FrameLayout(presentation.context)
        presentation.setContentView(offscreen.root)
        presentation.show()
        offscreen.context = presentation.context
        offscreen
    }

    internal val documents: Documents by lazy {
        Documents(context)
    }

    /**
     * The two assets run as one injected script; the separator keeps the end of one file from
     * joining the start of the next.
     */
    internal val script: String by lazy {
        listOf("page.js", "translate.js").joinToString(";\n") { name ->
            context.assets.open(name).bufferedReader().use { it.readText() }
        }
    }

    internal val mediaScript: String by lazy {
        context.assets.open("media.js").bufferedReader().use { it.readText() }
    }

    val defaultAgent: String by lazy {
        WebSettings.getDefaultUserAgent(context)
    }

    /**
     * Throws IllegalStateException naming the missing features if any item in REQUIRED is
     * unsupported, before any view is built.
     */
    override fun create(spec: TabSpec, host: TabHost): WebViewTab {
        if (missing.isNotEmpty()) {
            error("AlviTec needs a newer Android System WebView; this one lacks " + missing.joinToString())
        }
        // This flag is process-wide and is cleared again on every tab creation.
        WebView.setWebContentsDebuggingEnabled(false)

        // MutableContextWrapper lets the view's base context be swapped later without rebuilding
        // the view.
        val view = PageView(MutableContextWrapper(offscreen.context))
        view.pullable = true
        val tab = WebViewTab(spec, this)
        with(tab) {
            this.host = host
            this.view = view
        }
        // emit never suspends: once 256 events are waiting unread, each new one drops the oldest.
        // events exposes this same flow.
        tab.flow = MutableSharedFlow(extraBufferCapacity = 256, onBufferOverflow = BufferOverflow.DROP_OLDEST)
        tab.events = tab.flow

        // The bridge shares the tab's view and sends page messages to the tab's emit and pressed;
        // its frame and reply maps start empty.
        val bridge = PageBridge(view, tab::emit, tab::pressed)
        tab.bridge = bridge
        // Only tabs opened by Opener.Agent count as agent tabs, and those are muted below.
        tab.agent = spec.opener == Opener.Agent
        tab.userAgent = ""
        tab.shownUrl = ""
        // SupervisorJob keeps one failing child from cancelling the rest; Main.immediate runs at
        // once when already on the main thread.
        tab.files = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

        // Private tabs all share one profile, kept apart from the default cookie jar.
        if (spec.private) {
            // The first private tab names the profile "private" plus the first 8 characters of a
            // random UUID, and later private tabs reuse that name. This happens before the cookie
            // manager is read below, so the tab gets the private profile's cookies.
            val profile = privateProfile
                ?: ("private" + UUID.randomUUID().toString().take(8)).also { privateProfile = it }
            WebViewCompat.setProfile(view, profile)
        }
        // Holds the default profile's cookie manager for normal tabs and the shared private one
        // for private tabs.
        val cookieManager = WebViewCompat.getProfile(view).cookieManager
        tab.cookies = cookieManager

        val settings = view.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.setSupportMultipleWindows(true)
        // Scripts cannot open new windows unless the user acts, even though multiple windows are
        // supported.
        settings.javaScriptCanOpenWindowsAutomatically = false
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        cookieManager.setAcceptThirdPartyCookies(view, true)
        WebSettingsCompat.setWebAuthenticationSupport(
            view.settings,
            WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_BROWSER,
        )
        // Records the WebView's own user-agent metadata before identify applies the spec's desktop
        // choice.
        tab.defaultMetadata = WebSettingsCompat.getUserAgentMetadata(view.settings)
        tab.identify(tab.spec.desktop)

        // The bridge listens in a world of its own, apart from the page's scripts.
        val world = WebViewCompat.getExecutionWorld(view, "alvitec")
        // The bridge receives messages from frames of any origin, but only through the isolated
        // "alvitec" world.
        WebViewCompat.addWebMessageListener(view, "alvitec", setOf("*"), world, bridge)
        WebViewCompat.addJavaScriptOnEvent(view, script, WebViewCompat.INJECTION_EVENT_DOCUMENT_START, setOf("*"), world)
        val pageWorld = WebViewCompat.getExecutionWorld(view, "")
        // mediaScript runs in a different world from the bridge script, so it stays separate from
        // it.
        WebViewCompat.addJavaScriptOnEvent(view, mediaScript, WebViewCompat.INJECTION_EVENT_DOCUMENT_START, setOf("*"), pageWorld)
        if (tab.agent) {
            WebViewCompat.setAudioMuted(view, true)
        }

        tab.autofill()
        view.webViewClient = tab.Client()
        view.webChromeClient = tab.Chrome()
        view.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            tab.download(url, userAgent, contentDisposition, mimeType, contentLength)
        }
        view.setFindListener { activeMatchOrdinal, numberOfMatches, isDoneCounting ->
            tab.found(activeMatchOrdinal, numberOfMatches, isDoneCounting)
        }
        // The slop comes from the view's own context, so it matches the offscreen display's
        // density.
        val touchSlop = ViewConfiguration.get(view.context).scaledTouchSlop
        view.setOnTouchListener { _, event -> tab.touched(event, touchSlop) }

        offscreen.park(view)
        tab.awake = true
        // Each new tab starts a link chain marked as started by AlviTec.
        tab.chain = LinkChain().apply { start = LinkStart.AlviTec }
        return tab
    }

    companion object {
        @JvmField
        val REQUIRED = listOf(
            "JS_INJECTION_IN_FRAME_AND_WORLD",
            "WEB_MESSAGE_LISTENER",
            "MULTI_PROFILE",
            "USER_AGENT_METADATA",
            "USER_AGENT_METADATA_FORM_FACTORS",
            "MUTE_AUDIO",
            "SAFE_BROWSING_HIT",
            "SAFE_BROWSING_RESPONSE_PROCEED",
            "SAFE_BROWSING_RESPONSE_BACK_TO_SAFETY",
            "WEB_AUTHENTICATION",
        )

        // Deletes the named profile if it exists; a failed delete is ignored.
        @JvmStatic
        fun delete(name: String) {
            // Unknown names are skipped; any exception from deleteProfile is discarded, so a
            // profile that cannot be removed just remains.
            val store = ProfileStore.getInstance()
            if (name in store.allProfileNames) {
                runCatching { store.deleteProfile(name) }
            }
        }
    }
}
