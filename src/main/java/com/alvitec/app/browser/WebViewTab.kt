/*
 * Holds the state of one browser tab around its WebView and turns page, user and engine actions
 * into EngineEvent values on a shared flow. Every load goes through secure, which may swap http
 * for https and record the pair in trying and lastTry; fallBack reverts to http when that attempt
 * fails, and step skips the failed entry in history. link decides whether a navigation loads in
 * the tab, opens an installed app, asks the user, or goes to a store page, using saved choices and
 * verified host states from engine.apps. Pending page dialogs and safe-browsing answers are held
 * until answered or until destroy. destroy cancels them, detaches the view, and waits for active
 * jobs in files before destroying the view.
 */
package com.alvitec.app.browser

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JsPromptResult
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.webkit.JsResult
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import androidx.webkit.SafeBrowsingResponseCompat
import androidx.webkit.UserAgentMetadata
import androidx.webkit.WebSettingsCompat
import com.alvitec.core.browser.AppChoice
import com.alvitec.core.browser.AppLinks
import com.alvitec.core.browser.EngineEvent
import com.alvitec.core.browser.FrameFields
import com.alvitec.core.browser.Key
import com.alvitec.core.browser.LinkChain
import com.alvitec.core.browser.LinkStart
import com.alvitec.core.browser.LinkStep
import com.alvitec.core.browser.LinkTarget
import com.alvitec.core.browser.Opener
import com.alvitec.core.browser.Outcome
import com.alvitec.core.browser.PageDialog
import com.alvitec.core.browser.TabHost
import com.alvitec.core.browser.TabSpec
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// One tab: a live WebView plus the flow of what happens to it.
class WebViewTab(
    val spec: TabSpec,
    val engine: WebViewEngine,
) {
    lateinit var host: TabHost
    /**
     * Target of emit; it must be set before any method that emits is called.
     */
    lateinit var flow: MutableSharedFlow<EngineEvent>
    lateinit var events: MutableSharedFlow<EngineEvent>
    /**
     * tryEmit never suspends, so emit can be called from plain callbacks; whether an event is kept
     * depends on how the flow's buffer was set up.
     */
    fun emit(event: EngineEvent) { flow.tryEmit(event) }

    lateinit var view: PageView
    lateinit var bridge: PageBridge
    /**
     * The page's pending JavaScript dialog; only one is held at a time, because hold cancels the
     * previous one.
     */
    var dialog: JsResult? = null
    /**
     * Pending safe-browsing decision; it is cleared as soon as it is answered, so a second answer
     * does nothing.
     */
    var safeBrowsing: SafeBrowsingResponseCompat? = null
    /**
     * Set by fallBack to the https URL whose failure triggered the fallback.
     */
    var quiet: String? = null
    var custom: WebChromeClient.CustomViewCallback? = null
    lateinit var files: CoroutineScope
    var lifted = 0L // uptime when the finger was lifted
    val media = ConcurrentLinkedDeque<String>()
    var titled = false
    /**
     * Empty means no page yet: fetch then passes null instead of it, and link treats an empty or
     * about:blank page as a tab with nothing to show.
     */
    lateinit var shownUrl: String
    lateinit var cookies: CookieManager
    var awake = false
    /**
     * When true, identify leaves the agent string undisguised and autofill excludes the view.
     */
    var agent = false
    // URLs whose https upgrade failed and fell back to http.
    val fellBack = HashSet<String>()
    lateinit var chain: LinkChain
    // The https upgrade in flight, paired with the http URL it came from.
    var trying: Pair<String, String>? = null
    /**
     * Same pair as trying, but fallBack does not clear it; only load resets it.
     */
    var lastTry: Pair<String, String>? = null
    var destroyed = false
    var downX = 0f
    var downY = 0f
    var moved = false
    var defaultMetadata: UserAgentMetadata? = null
    /**
     * Written by identify and read when saveMedia starts a download, hence volatile.
     */
    @Volatile lateinit var userAgent: String
    @Volatile var lastRequest: Long = 0L

    // Goes back to the http URL when its https upgrade failed.
    internal fun fallBack(url: String): Boolean {
        // Returns false when no upgrade is in flight or when the failing URL is not the https
        // attempt.
        val (first, second) = trying ?: return false
        if (url != first) return false
        trying = null
        // Recording the failed https URL lets step jump over its history entry.
        fellBack.add(first)
        quiet = first
        // Private tabs do not teach engine.httpOnly, so the host keeps being upgraded in later
        // tabs.
        if (!spec.private) {
            // The host is lowercased with Locale.ROOT, matching the lookup in secure.
            Uri.parse(second).host?.let { engine.httpOnly.add(it.lowercase(Locale.ROOT)) }
        }
        emit(EngineEvent.FellBack(first))
        // This calls loadUrl directly rather than load, so secure is not applied again; trying is
        // already null, so a failure here cannot loop.
        view.loadUrl(second)
        return true
    }

    /**
     * Cancelling an earlier unanswered dialog keeps the page from waiting forever, and any open
     * app prompt for this tab is dropped before the new dialog is shown.
     */
    internal fun hold(dialog: JsResult, kind: PageDialog.Kind, message: String, defaultText: String?) {
        this.dialog?.cancel()
        engine.prompts.dropApp(spec.id)
        this.dialog = dialog
        emit(EngineEvent.Dialog(PageDialog(kind, message, defaultText)))
    }

    // Whether the finger moved and was lifted less than five seconds ago.
    internal fun swiped() = moved && SystemClock.uptimeMillis() - lifted < 5000L

    /** The fields of every frame, as the page side reports them. */
    suspend fun fields(): List<FrameFields> = bridge.fields()

    /**
     * dialog is cleared before it is answered, so repeated calls do nothing. A prompt is confirmed
     * with the input, or with an empty string when the input is null. Dialog(null) tells listeners
     * to hide the dialog.
     */
    fun answerDialog(input: String?, accept: Boolean) {
        val result = dialog ?: return
        dialog = null
        if (!accept) result.cancel()
        else if (result is JsPromptResult) result.confirm(input.orEmpty())
        else result.confirm()
        emit(EngineEvent.Dialog(null))
    }
    fun answerSafeBrowsing(proceed: Boolean) {
        val response = safeBrowsing ?: return
        safeBrowsing = null
        // The false passed to proceed and backToSafety means no report is sent.
        if (proceed) response.proceed(false) else response.backToSafety(false)
    }

    internal fun autofill() {
        // Autofill is allowed only when the tab is not the agent and engine.holdsLogin() is false;
        // otherwise the view and all its children are excluded.
        view.importantForAutofill = if (!agent && !engine.holdsLogin()) View.IMPORTANT_FOR_AUTOFILL_AUTO
        else View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
    }

    fun destroy() {
        // These lateinit fields are copied to locals before the destroyed check, so they must have
        // been set by then.
        val files = files; val prompts = engine.prompts; val view = view
        // The flag makes destroy run only once.
        if (destroyed) return; destroyed = true
        dialog?.cancel(); prompts.dropApp(spec.id)
        // The page is gone, so "do they take it" no longer answers anything.
        safeBrowsing?.let { safeBrowsing = null; it.backToSafety(false) }
        // custom is cleared before onCustomViewHidden is called, so a re-entrant call finds
        // nothing to hide.
        custom?.let { custom = null; it.onCustomViewHidden(); prompts.fullscreen(null) {} }
        (view.parent as? ViewGroup)?.removeView(view)
        // Work still running in this tab's scope is let finish before the view goes.
        val steps = files.coroutineContext[Job]?.children?.filter { it.isActive }?.toList()
            ?: emptyList()
        // With nothing running, the scope is cancelled and the view is destroyed at once.
        if (steps.isEmpty()) { files.cancel(); view.destroy(); return }
        // The waiting coroutine runs in the same scope. files.cancel() also cancels this
        // coroutine, but view.destroy() still runs because no suspension point follows.
        files.launch {
            steps.joinAll()
            files.cancel()
            view.destroy()
        }
    }

    fun fetch(url: String, userAgent: String?, disposition: String?, mimeType: String?) {
        val documents = engine.documents
        // The current page goes in as a URL, or null when no page is shown.
        val fetching = documents.download(
            url, userAgent ?: this.userAgent, disposition ?: URLUtil.guessFileName(url, null, mimeType), mimeType, cookies,
            if (shownUrl.isEmpty()) null else shownUrl, spec.private,
        )
        // Progress facts go only to a live tab, but the tell message below is sent even after
        // destroy.
        if (!destroyed) emit(EngineEvent.Fact("Downloading ${fetching.name}."))
        engine.prompts.tell(
            if (spec.private) "Downloading ${fetching.name} \u00b7 stays after this session"
            else "Downloading ${fetching.name}"
        )
        // Starting at -1 means the first report is emitted even when it is 0%; a repeated
        // percentage is dropped.
        var lastPercent = -1
        var lastAt = 0L
        engine.documents.watch(
            fetching,
            { share: Float ->
                val percent = (share * 100).toInt()
                if (percent != lastPercent) {
                    lastPercent = percent
                    lastAt = SystemClock.uptimeMillis()
                    if (!destroyed) emit(EngineEvent.Fact("Downloading ${fetching.name} \u00b7 $percent%"))
                }
            },
            { ok: Boolean ->
                if (!destroyed) {
                    emit(EngineEvent.Fact(if (ok) "Downloaded ${fetching.name}" else "Download failed: ${fetching.name}"))
                }
            },
        )
    }

    fun identify(desktop: Boolean) {
        // The !! requires defaultMetadata to have been set before identify is called.
        val settings = view.settings
        val defaultMetadata = defaultMetadata!!
        val brands = defaultMetadata.brandVersionList
        // Every opener but the agent passes for plain Chrome.
        val disguise = spec.opener != Opener.Agent
        var agentString = engine.defaultAgent
        // For a disguised tab, the WebView marker is removed from the agent string. For example,
        // "(Linux; Android 14; X; wv)" becomes "(Linux; Android 14; X)" and " Version/4.0" is
        // dropped.
        if (disguise) agentString = agentString.replace("; wv)", ")").replace(" Version/4.0", "")
        if (desktop) {
            // Desktop mode replaces the whole Android platform group with a Linux desktop one and
            // removes " Mobile".
            agentString = Regex("""\(Linux; Android [^)]*\)""").replace(agentString, "(X11; Linux x86_64)")
                .replace(" Mobile", "")
        }
        if (!disguise) agentString += " Quillfern/0.1.38"
        // When nothing changed, null is set so WebView keeps its own default string.
        settings.userAgentString = if (agentString == engine.defaultAgent) null else agentString
        val builder = UserAgentMetadata.Builder(defaultMetadata)
        if (disguise) {
            // Only the WebView brand entry is renamed; its versions and every other brand are
            // kept.
            builder.setBrandVersionList(brands.map {
                if (it.brand == "Android WebView") {
                    UserAgentMetadata.BrandVersion.Builder()
                        .setBrand("Google Chrome")
                        .setMajorVersion(it.majorVersion)
                        .setFullVersion(it.fullVersion)
                        .build()
                } else it
            })
        } else {
            // The agent tab appends its own brand, whose major version is the text before the
            // first dot of the full version.
            val own = UserAgentMetadata.BrandVersion.Builder()
                .setBrand("Quillfern")
                .setMajorVersion("0.1.38".substringBefore('.'))
                .setFullVersion("0.1.38")
                .build()
            builder.setBrandVersionList(brands + own)
        }
        if (desktop) {
            // Client hints are made to match the desktop agent string: not mobile, Linux platform,
            // empty version and model.
            builder.setMobile(false)
            builder.setPlatform("Linux")
            builder.setPlatformVersion("")
            builder.setModel("")
            builder.setFormFactors(listOf("Desktop"))
        }
        WebSettingsCompat.setUserAgentMetadata(settings, builder.build())
        // The value is read back from settings so userAgent holds the effective string, including
        // the case where null restored the default.
        userAgent = view.settings.userAgentString
    }

    // Decides whether a link stays in the tab or goes to an app; true when the tab must not load it.
    fun link(uri: Uri, start: LinkStart): Boolean {
        // Without app information, every link loads in the tab.
        val apps = engine.apps ?: return false
        val choices = apps.choices
        val pm = apps.pm
        val url = uri.toString()
        val web = uri.scheme.equals("http", true) || uri.scheme.equals("https", true)
        if (web) {
            // For a wrapped link, the inner URL is decided on its own; it is loaded here unless an
            // app took it. Either way the wrapper itself is never loaded.
            val inner = AppLinks.unwrap(url)
            if (inner != null) {
                if (!link(Uri.parse(inner), start)) load(inner)
                return true
            }
        }
        // A tapped web link that hands off to an app installed here.
        val handoff = if (web && start == LinkStart.Tap) {
            // A handoff counts only when it resolves to one specific installed app.
            AppLinks.handoff(url)?.let { apps.only(Uri.parse(it)) }?.takeIf { it.first.app != null }
        } else null
        // A tapped store listing of an app installed here.
        val listed = if (start == LinkStart.Tap) {
            // The package comes from the id parameter of the query. For example, "x=1&id=p.q#f"
            // yields "p.q". It must match AppLinks.PACKAGE; a failing listable check counts as
            // false.
            val pkg = if (AppLinks.LISTING.containsMatchIn(url)) {
                url.substringAfter('?', "").substringBefore('#').split('&')
                    .firstOrNull { it.startsWith("id=") }
                    ?.let { it.substringAfter('=', it) }
                    ?.takeIf { AppLinks.PACKAGE.matches(it) }
            } else null
            if (pkg != null && runCatching { apps.listable(pkg) }.getOrDefault(false)) apps.app(pkg) else null
        } else null

        val target: LinkTarget
        val intent: Intent?
        if (listed != null) {
            val pkg = listed.pkg
            val page = Uri.parse(shownUrl)
            val pageHost = page.host
            val mobile = PhoneApps.MOBILE
            // The same page without its mobile subdomain.
            val bare = if (pageHost != null && mobile.find(pageHost) != null) {
                // Removes the first mobile-subdomain match from the authority, giving the same
                // page on the bare host.
                page.buildUpon().authority(mobile.replaceFirst(page.encodedAuthority!!, "")).build()
            } else null
            // The current page is tried first, then the bare page, as a view intent aimed at the
            // package. The first one some activity resolves is used; otherwise the package's
            // launch intent. Both are skipped when the shown page is not http(s).
            intent = listOfNotNull(page, bare)
                .filter { shownUrl.startsWith("http") }
                .map { PhoneApps.web(it, pkg) }
                .firstOrNull { pm.queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY).isNotEmpty() }
                ?: pm.getLaunchIntentForPackage(pkg)
            if (!spec.private) choices.seen(pkg)
            target = LinkTarget.AppOnly(listed)
        } else if (web && handoff == null) {
            // leaves is true when the link's registrable site differs from the current page's
            // site.
            val leaves = PublicSuffixSites.site(url) != PublicSuffixSites.site(shownUrl)
            var app = if (start == LinkStart.Tap && leaves) {
                val linkHost = uri.host
                if (linkHost != null) {
                    val lower = linkHost.lowercase(Locale.ROOT)
                    val browsable = Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
                    // The first app verified for this host, wildcards included.
                    val pkg = pm.queryIntentActivities(browsable, PackageManager.MATCH_DEFAULT_ONLY).asSequence()
                        .map { it.activityInfo.packageName }
                        .filter(apps::listable)
                        .distinct()
                        .firstOrNull { candidate ->
                            apps.state(candidate)?.hostToStateMap?.any { (key, state) ->
                                state != 0 && (key == lower || key.startsWith("*.") &&
                                    (lower == key.drop(2) || lower.endsWith(key.drop(1))))
                            } == true
                        }
                    pkg?.let { apps.app(it) }
                } else null
            } else null
            // Trampolines: redirect hosts, store pages and handoff links.
            val rest = url.substringAfter("://", "")
            val authority = rest.substringBefore('/').substringBefore('?').substringBefore('#')
            val linkHost = authority.substringAfter('@', authority).substringBefore(':').lowercase(Locale.ROOT)
            val trampoline = AppLinks.TRAMPOLINES.any { linkHost == it || linkHost.endsWith(".$it") } ||
                (linkHost == "play.google.com" &&
                    rest.drop(linkHost.length).substringBefore('?').substringBefore('#').startsWith("/store/apps")) ||
                AppLinks.handoff(url) != null
            target = LinkTarget.Web(app = app, leaves = leaves, trampoline = trampoline)
            intent = null
        } else {
            // Non-web links, and web links with a handoff app, go through the app-only target.
            val only = handoff ?: apps.only(uri)
            target = only.first
            intent = only.second
            if (start == LinkStart.Tap && !spec.private) {
                only.first.app?.let { choices.seen(it.pkg) }
            }
        }

        val isWeb = target is LinkTarget.Web
        // Saved choices by ordinal: 0 opens the app, 1 asks (also when unset), 2 stays in the browser.
        val step: LinkStep = when (target) {
            is LinkTarget.Web -> {
                val app = target.app
                if (target.trampoline && start != LinkStart.Tap) LinkStep.Stay
                else if (app != null && start == LinkStart.Tap && target.leaves) {
                    // With no saved choice the app defaults to Ask, so a tap that leaves the site
                    // asks before opening an app.
                    when ((choices.state.value[app.pkg] ?: AppChoice.Ask).ordinal) {
                        0 -> LinkStep.Open(app)
                        1 -> LinkStep.Ask(app)
                        2 -> LinkStep.Load
                        else -> throw NoWhenBranchMatchedException()
                    }
                } else LinkStep.Load
            }
            is LinkTarget.AppOnly -> {
                val app = target.app
                val fallback = target.fallback
                // A non-tap start never opens an app; it stays, or loads the fallback only when
                // the start was a tap with nothing better.
                var next: LinkStep = if (fallback != null) LinkStep.LoadInstead(fallback) else LinkStep.Stay
                if (start == LinkStart.Tap) {
                    if (app != null) {
                        when ((choices.state.value[app.pkg] ?: AppChoice.Ask).ordinal) {
                            0 -> next = LinkStep.Open(app)
                            1 -> next = LinkStep.Ask(app)
                            2 -> {}
                            else -> throw NoWhenBranchMatchedException()
                        }
                    } else if (target.several) {
                        // Several apps and no single choice: the intent is started as it is,
                        // leaving the choice to the system.
                        next = LinkStep.Open(null)
                    } else if (fallback == null) {
                        val store = target.store
                        next = if (store != null) LinkStep.Store(store) else LinkStep.NoApp
                    }
                } else {
                    next = LinkStep.Stay
                }
                next
            }
        }
        // Any step that hands off or prompts marks the chain as Script, so later steps reading
        // chain.start no longer count as a tap.
        if (step != LinkStep.Load && step != LinkStep.Stay) chain.start = LinkStart.Script

        // Only Load returns false and lets the caller load the URL; every other step returns true.
        when (step) {
            LinkStep.Load -> return false
            LinkStep.Stay -> {}
            is LinkStep.Open -> {
                val app = step.app
                // A web target opens a view intent aimed at the chosen app; an app-only target
                // uses the intent that was already resolved.
                val open = if (isWeb && app != null) PhoneApps.web(uri, app.pkg) else intent
                if (open != null) {
                    val context = engine.prompts.host
                    if (context != null) {
                        try {
                            context.startActivity(open)
                        } catch (e: ActivityNotFoundException) {
                            // An app that cannot be started still blocks the load, so nothing
                            // happens.
                            return true
                        }
                        // A tab opened only to reach the app has nothing left to show.
                        if (shownUrl.isBlank() || shownUrl == "about:blank") emit(EngineEvent.Closed)
                    }
                }
            }
            is LinkStep.Ask -> {
                val app = step.app
                val open = if (isWeb) PhoneApps.web(uri, app.pkg) else intent
                // When the user chooses to stay, a web target loads the link itself; an app-only
                // target loads its fallback, or nothing.
                val stayUrl = if (isWeb) url else (target as LinkTarget.AppOnly).fallback
                if (open != null) {
                    val prompts = engine.prompts
                    val onOpen: () -> Unit = {
                        try {
                            engine.prompts.host?.startActivity(open)
                        } catch (e: ActivityNotFoundException) {
                        }
                    }
                    val onStay: () -> Unit = { stayUrl?.let { load(it) } }
                    var ask: Prompts.AppAsk? = null
                    // Each callback captures ask itself, so compareAndSet clears the shared prompt
                    // only when it is still this one and leaves a newer prompt in place.
                    ask = Prompts.AppAsk(
                        tab = spec.id,
                        app = app,
                        open = { prompts.askingApp.compareAndSet(ask, null); onOpen() },
                        stay = { prompts.askingApp.compareAndSet(ask, null); onStay() },
                    )
                    prompts.askingApp.value = ask
                }
            }
            is LinkStep.LoadInstead -> load(step.url)
            is LinkStep.Store -> {
                val pkg = step.pkg
                // Tries the store app first; only when no activity handles it is the store's web
                // page loaded in the tab.
                val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg))
                val context = engine.prompts.host
                if (context != null) {
                    try {
                        context.startActivity(market)
                        return true
                    } catch (e: ActivityNotFoundException) {
                    }
                }
                load("https://play.google.com/store/apps/details?id=" + pkg)
            }
            LinkStep.NoApp -> engine.prompts.tell("No app on this phone opens ${uri.scheme}: links")
        }
        return true
    }

    fun load(url: String) {
        // Clearing lastTry and calling chain.loaded() start a fresh navigation before the wrapper
        // is removed and the URL is upgraded.
        lastTry = null
        chain.loaded()
        view.loadUrl(secure(AppLinks.unwrap(url) ?: url))
    }

    fun saveMedia(url: String, mimeType: String) {
        val documents = engine.documents
        documents.watching.launch { main { fetch(url, userAgent, null, mimeType) } }
    }

    // The view's listeners, each standing in its own class.
    internal fun Client() = WebViewTabClient(this)

    fun Chrome() = WebViewTabChrome(this)

    fun download(url: String, userAgent: String, contentDisposition: String?, mimeType: String?, contentLength: Long) =
        WebViewTabDownloadListener(this).onDownloadStart(url, userAgent, contentDisposition, mimeType, contentLength)

    fun found(activeMatchOrdinal: Int, numberOfMatches: Int, isDoneCounting: Boolean) =
        WebViewTabFindListener(this).onFindResultReceived(activeMatchOrdinal, numberOfMatches, isDoneCounting)

    fun touched(event: android.view.MotionEvent, slop: Int) = WebViewTabTouchListener(this, slop).onTouch(view, event)

    /** What the page reports of the video shown (or pressed), or null. */
    suspend fun shownVideo(pressed: Boolean) = ShownVideoLambda(this, pressed)()

    /**
     * A long press on the page: a haptic tick and the press sheet for its link, image or video.
     */
    fun pressed(p: PageBridge.Press) {
        // A destroyed tab gets no haptic feedback and no press sheet.
        if (!destroyed) {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            // The page title is passed to saveImage and saveVideo only when it is
            // non-blank and doesn't start with "http", so a title that is just a URL gives
            // null.
            val phoneApps =
                view.title?.takeIf { it.isNotBlank() && !it.startsWith("http") }
            val image = p.image
            val video = p.video
            // The sheet is published by setting the pressing state; its position comes
            // from the tab's recorded downX and downY, not from p. The fifth argument
            // drops the image when p.held is set, while the save lambda for an image is
            // built whenever one exists.
            engine.prompts.pressing.value =
                PagePress(
                    spec.id,
                    downX,
                    downY,
                    p.link,
                    image?.takeIf { !p.held },
                    image?.let { { saveImage(p, it, phoneApps) } },
                    video,
                    video?.let { { saveVideo(it, phoneApps) } },
                    p.streamed,
                )
        }
    }

    /** Saves a pressed image: one the page holds (blob or data) is read out of the page. */
    fun saveImage(press: PageBridge.Press, url: String, title: String?) {
        files.launch { if (press.held) saveFromPage(url, null, null) else SaveMediaLambda(this@WebViewTab, url, title ?: "")() }
    }

    fun saveVideo(url: String, title: String?) {
        files.launch { SaveMediaLambda(this@WebViewTab, url, title ?: "")() }
    }

    /** Saves a file the page holds (a blob: or data: address) through the bridge into Downloads. */
    suspend fun saveFromPage(url: String, disposition: String?, mimeType: String?) {
        val saved = engine.documents.savePageFile(bridge, url, disposition, mimeType, null, shownUrl.ifEmpty { null }) { name ->
            if (!destroyed) emit(EngineEvent.Fact("Downloading $name."))
        }
        if (!destroyed) emit(EngineEvent.Fact(when (saved) {
            is Documents.PageFile.Saved -> "Downloaded ${saved.name}"
            Documents.PageFile.Untapped -> "Tap the download on the page to save it"
            Documents.PageFile.Failed -> "Download failed"
        }))
    }

    /** Presses [key] in the page as a keyboard would; [Key.Back] deletes a character. */
    fun key(key: Key): Outcome {
        val code = when (key) {
            Key.Enter -> KeyEvent.KEYCODE_ENTER
            Key.Tab -> KeyEvent.KEYCODE_TAB
            Key.Escape -> KeyEvent.KEYCODE_ESCAPE
            Key.Back -> KeyEvent.KEYCODE_DEL
            Key.Up -> KeyEvent.KEYCODE_DPAD_UP
            Key.Down -> KeyEvent.KEYCODE_DPAD_DOWN
        }
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        return Outcome.Ok
    }

    // Upgrades a plain http URL to https unless its host is known to need http.
    fun secure(url: String): String {
        val uri = Uri.parse(url)
        val host = uri.host?.lowercase(Locale.ROOT) ?: return url
        // Only http URLs with no explicit port are upgraded. Hosts in engine.httpOnly, localhost,
        // .test names, bracketed IPv6 and dotted IPv4 addresses stay on http.
        if (uri.scheme.equals("http", true) && uri.port == -1 &&
            host !in engine.httpOnly && host != "localhost" &&
            !host.endsWith(".test") && !host.startsWith("[") && !IPV4.matches(host)
        ) {
            val builder = uri.buildUpon().scheme("https")
            // A URL with no path gets "/" so the upgraded string always carries a path.
            if (uri.path.isNullOrEmpty()) builder.path("/")
            val upgraded = builder.build().toString()
            val pair = Pair(upgraded, url)
            // Both fields hold the https URL paired with the original, so fallBack can match the
            // failure and know where to go.
            trying = pair
            lastTry = pair
            return upgraded
        }
        return url
    }

    /**
     * For example, with offset -1 and the entry behind the current one being a failed https
     * attempt, by becomes -2 and lands on the page before it. Returns false without moving when
     * the history cannot go that far.
     */
    fun step(offset: Int): Boolean {
        var by = offset
        val list = view.copyBackForwardList()
        val item = list.getItemAtIndex(list.currentIndex + offset)
        // Skip over the https attempt that fell back.
        if (item != null && item.url in fellBack) by *= 2
        if (!view.canGoBackOrForward(by)) return false
        chain.loaded()
        view.goBackOrForward(by)
        return true
    }

    companion object {
        @JvmField
        val WEB_SCHEMES = setOf("http", "https", "about", "data", "blob", "javascript")
        @JvmField
        val IPV4 = Regex("""^\d{1,3}(\.\d{1,3}){3}$""")

        // Failures that say the network refused, not that the server answered.
        @JvmField
        val NO_FALLBACK = listOf(
            "NAME_NOT_RESOLVED", "INTERNET_DISCONNECTED",
            "ADDRESS_UNREACHABLE", "TOO_MANY_REDIRECTS",
        )

        @JvmField
        val MEDIA = Regex("""\.(mp4|m4s|m4a|m3u8)$""")

        @JvmStatic
        suspend fun <T> main(block: suspend () -> T): T = withContext(Dispatchers.Main.immediate) { block() }
    }
}
