/*
 * Holds several unrelated roles in one class, chosen by the constructor and recorded in kind, with
 * the untyped fields reinterpreted per role. The vault role exposes agent tools that list, check
 * and fill logins, prompting the user before a login is used on a new site. Other roles arm SMS
 * user consent, build WorkManager worker wrappers, build passkey and password credential entries,
 * and screenshot the window for a page key. Each method casts the shared fields to what its own
 * constructor stored, so it must only be called on an instance built by the matching constructor;
 * otherwise the casts throw ClassCastException.
 */
package com.alvitec.app.ui

import com.alvitec.app.Records
import com.alvitec.app.Stores
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.work.Configuration
import androidx.work.impl.Processor
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkerWrapper
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.alvitec.app.MainActivity
import com.alvitec.core.agents.Needs
import com.alvitec.core.agents.ToolScope
import com.alvitec.core.agents.tool
import com.alvitec.core.browser.BrowserToolException
import com.alvitec.core.shell.Over
import com.alvitec.core.vault.Codes
import com.alvitec.core.vault.SignInApprovals
import com.alvitec.core.vault.SignInLine
import com.alvitec.core.vault.Vault
import io.ktor.http.URLDecodeException
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The field names do not describe their contents; what scope, dir, shots and the rest hold depends
 * entirely on which constructor ran, as noted at each constructor.
 */
class PagePictures {
    /** Which of the roles below this instance plays; picks the [toString] form. */
    @JvmField
    val kind: Int

    @JvmField
    var scope: Any? = null

    @JvmField
    var dir: Any? = null

    @JvmField
    var shots: Any? = null

    @JvmField
    var pictures: Any? = null

    @JvmField
    var window: Any? = null

    @JvmField
    var covered: Any? = null

    @JvmField
    var open: Any? = null

    /**
     * Vault tool role (kind 6): scope is the vault, dir the grant store swept by sweep, shots the
     * grant checker, pictures the prompt source and open the tool list.
     */
    constructor(scope: Vault, dir: Stores, shots: Records?, pictures: Needs?, window: SignInApprovals?) {
        kind = 6
        this.scope = scope
        this.dir = dir
        this.shots = shots
        this.pictures = pictures
        this.window = window
        // Stored as a clock function; no method in this role reads it.
        covered = { Instant.now() }
        open = listOf(
            tool("list_logins", true) { args: JsonObject, toolScope: ToolScope ->
                val site = args["site"]?.jsonPrimitive?.content.orEmpty()
                // Returns only the ids of logins matching the given site, one per line; an absent
                // site argument becomes the empty string.
                result(scope.forSites(listOf(site)).joinToString("\n") { it.id })
            },
            tool("use_logins", true) { args: JsonObject, toolScope: ToolScope ->
                val item = args["item"]?.jsonPrimitive?.content.orEmpty()
                // Checks the grant only, without the tab or new-site checks that fill, sign_in and
                // read_code add.
                result(if ((this.shots as Records).covers(owner(toolScope), item)) "ok" else "not allowed")
            },
            tool("fill", true) { args: JsonObject, toolScope: ToolScope ->
                val tab = args["tab"]?.jsonPrimitive?.content.orEmpty()
                val item = args["item"]?.jsonPrimitive?.content.orEmpty()
                // Throws before any grant check when the tab was not opened by this task, so the
                // agent gets an error rather than a result.
                owned(tab, toolScope)
                result(newSite(tab, item, toolScope) ?: "ok")
            },
            tool("sign_in", false) { args: JsonObject, toolScope: ToolScope ->
                val tab = args["tab"]?.jsonPrimitive?.content.orEmpty()
                val item = args["item"]?.jsonPrimitive?.content.orEmpty()
                owned(tab, toolScope)
                result(newSite(tab, item, toolScope) ?: "ok")
            },
            tool("read_code", true) { args: JsonObject, toolScope: ToolScope ->
                val tab = args["tab"]?.jsonPrimitive?.content.orEmpty()
                val item = args["item"]?.jsonPrimitive?.content.orEmpty()
                owned(tab, toolScope)
                result(newSite(tab, item, toolScope) ?: "ok")
            },
        )
    }

    /**
     * SMS role (kind 5): scope is the code waiter, dir a coroutine scope, and open a receiver that
     * re-arms consent each time an SMS retrieval broadcast arrives.
     */
    constructor(scope: Codes?, dir: CoroutineScope) {
        kind = 5
        this.scope = scope
        this.dir = dir
        // A main-looper handler, created up front so that main-thread work can be posted later.
        shots = Handler(Looper.getMainLooper())
        open = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == SmsRetriever.SMS_RETRIEVED_ACTION) {
                    // A message came with its consent screen, which the activity's launcher in
                    // window shows; its result re-arms. A timeout only re-arms.
                    @Suppress("DEPRECATION")
                    val consent = intent.extras?.get("com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT") as? Intent
                    val show = window as ((Intent) -> Unit)?
                    if (consent != null && show != null) (shots as Handler).post { show(consent) } else arm()
                }
            }
        }
    }

    constructor(kind: Int) {
        this.kind = kind
    }

    /**
     * Kind 4 stores seven lazy suppliers plus a one-argument function; none of the methods here
     * reads them.
     */
    constructor(
        covered: () -> Any?,
        scope: () -> Any?,
        dir: () -> Any?,
        shots: () -> Any?,
        pictures: () -> Any?,
        window: () -> Any?,
        open: (Any?) -> Any?,
    ) {
        kind = 4
        this.covered = covered
        this.scope = scope
        this.dir = dir
        this.shots = shots
        this.pictures = pictures
        this.window = window
        this.open = open
    }

    /**
     * Worker role (kind 3): the values are kept until buildWorkerWrapper copies them into a
     * WorkerWrapper.
     */
    constructor(
        context: Context,
        scope: Configuration?,
        dir: WorkManagerTaskExecutor?,
        shots: Processor,
        pictures: WorkDatabase?,
        window: WorkSpec?,
        covered: ArrayList<String>?,
    ) {
        kind = 3
        this.scope = scope
        this.dir = dir
        this.shots = shots
        this.pictures = pictures
        this.window = window
        this.covered = covered
        // Only the application context is kept, so the wrapper does not retain an activity.
        open = context.applicationContext
    }

    /**
     * Valid only for the vault role, where open holds the tool list.
     */
    val handlers: List<*>
        get() = open as List<*>

    /**
     * Asks the user before a login is used on a site it isn't verified for yet; returns the
     * refusal text for the agent, or null when there is nothing to say.
     */
    @Throws(BrowserToolException::class)
    private suspend fun newSite(tab: String, itemId: String, scope: ToolScope): String? {
        // The grant check comes first, so a login the task may not use is refused before any site
        // lookup or prompt.
        val browser = shots as Records
        val vault = this.scope as Vault
        if (!browser.covers(owner(scope), itemId)) {
            return "not allowed"
        }
        val url = browser.find(tab).state.value.url
        val site = url.toHttpUrlOrNull()?.let { parsed ->
            if (parsed.host == "pdf.viewer.example") null else parsed.topPrivateDomain() ?: parsed.host
        } ?: return null
        val item = vault.item(itemId)
        if (item != null && item.verifiedSites.contains(site)) {
            return null
        }
        // A login that isn't listed for this site is asked about like an unverified one; it is
        // refused without asking only when it is gone or no prompt source was supplied.
        val match = vault.forSites(listOf(site)).firstOrNull { it.id == itemId } ?: item
            ?: return "Refused: this login isn't listed for $site. Don't sign in there with it."
        val needs = pictures as Needs?
            ?: return "Refused: the user can't be asked about signing in to $site. Don't sign in there with it."
        val who = SignInLine.who(match)
        // The task status shows the user's turn while the prompt is open and is restored
        // afterward, whichever button was chosen.
        scope.doing("Waiting for you")
        val answer = needs.pick(scope, "Sign in to $site as $who?", listOf("Sign in", "Not now"))
        scope.doing("Working")
        // Any answer other than the exact "Sign in" label, including a dismissed prompt, counts as
        // refusal.
        if (answer != "Sign in") {
            return "Refused: the user didn't let this task sign in to $site as $who. " +
                "Don't sign in there with it; do what you can without, or end blocked."
        }
        vault.verify(itemId, site, url)
        return null
    }

    @Throws(URLDecodeException::class)
    private fun owned(tab: String, scope: ToolScope) {
        // scope.tabs lists the tabs this task opened; tabs of other tasks or the user are
        // rejected.
        if (!scope.tabs.contains(tab)) {
            throw URLDecodeException("Tab $tab isn't one this task opened; open the page first.")
        }
    }

    private fun result(text: String): JsonObject = buildJsonObject {
        put("result", text)
    }

    /**
     * SMS role: starts the consent request only when an activity is attached in pictures and at
     * least one code is awaited; otherwise it does nothing.
     */
    fun arm() {
        val activity = pictures as MainActivity? ?: return
        if (!wanted()) return
        SmsRetriever.getClient(activity).startSmsUserConsent(null)
    }

    /**
     * SMS role: while the activity is in front, arms consent each time a code starts being
     * awaited, so the next SMS with a code can be offered; runs until its job is cancelled.
     */
    suspend fun run() {
        (scope as Codes).awaited.map { it > 0 }.distinctUntilChanged().collect { if (it) arm() }
    }

    /**
     * Capture role: window is the window, dir the shot folder, covered a function that suppresses
     * capture while it returns true, and pictures, shots and open are read by CaptureListener.
     */
    fun capture(over: Over) {
        val tab = over.tab
        // A tab page is keyed tab-<id>, otherwise written-<id>; with neither there is nothing to
        // key the shot by and capture stops.
        val key = if (tab != null) {
            "tab-$tab"
        } else {
            val written = over.written ?: return
            "written-$written"
        }
        val window = this.window as Window? ?: return
        @Suppress("UNCHECKED_CAST")
        if ((covered as () -> Boolean)()) return
        val root = window.decorView
        // A window not yet laid out has zero size, and a zero-sized bitmap cannot be created.
        if (root.width == 0 || root.height == 0) return
        val top = ViewCompat.getRootWindowInsets(root)
            ?.getInsets(WindowInsetsCompat.Type.statusBars())?.top ?: 0
        // Caps the height at 1.4 times the width below the status bar, e.g. 1080×2400 with a 100
        // px bar gives min(2300, 1512) = 1512.
        val scaledHeight = minOf(root.height - top, (root.width * 1.4f).toInt())
        val bitmap = Bitmap.createBitmap(root.width, scaledHeight, Bitmap.Config.ARGB_8888)
        // The copy is asynchronous; the listener receives the bitmap on the main thread and owns
        // its recycling.
        PixelCopy.request(
            window,
            Rect(0, top, root.width, top + scaledHeight),
            bitmap,
            CaptureListener(bitmap, root, scaledHeight, this, key, over),
            Handler(Looper.getMainLooper()),
        )
    }

    /**
     * Path of the saved WebP shot for a key inside the folder held in dir.
     */
    fun file(key: String) = File(dir as File, "$key.webp")

    /**
     * Picture-store role: the pages on offer are [keys]. Shots of other pages leave memory and
     * later captures for them are dropped; a kept page's shot missing from memory is read back
     * from its file.
     */
    fun keep(keys: List<String>) {
        open = keys.toSet()
        @Suppress("UNCHECKED_CAST")
        val shots = shots as kotlinx.coroutines.flow.MutableStateFlow<Map<String, androidx.compose.ui.graphics.ImageBitmap>>
        shots.update { current -> current.filterKeys { it in keys } }
        (scope as CoroutineScope).launch(kotlinx.coroutines.Dispatchers.IO) {
            for (key in keys) {
                if (key in shots.value) continue
                val bitmap = android.graphics.BitmapFactory.decodeFile(file(key).path) ?: continue
                shots.update { it + (key to bitmap.asImageBitmap()) }
            }
        }
    }

    /**
     * The live map of key to screenshot bitmap that CaptureListener updates.
     */
    @Suppress("UNCHECKED_CAST")
    fun getPictures(): StateFlow<Map<String, androidx.compose.ui.graphics.ImageBitmap>> = pictures as StateFlow<Map<String, androidx.compose.ui.graphics.ImageBitmap>>

    /** Revokes every grant whose owner isn't a task that is still alive. */
    fun sweep(isLive: (String) -> Boolean) {
        val dir = this.dir as Stores
        val stale = ArrayList<String>()
        for (owner in dir.owners()) {
            // Owners without the task: prefix are always revoked; task:42 survives only while
            // isLive("42") is true.
            if (owner.startsWith("task:") && isLive(owner.removePrefix("task:"))) continue
            stale.add(owner)
        }
        // Revocation runs in a second pass so the owner list is not modified while it is being
        // iterated.
        for (owner in stale) {
            dir.revokeOwner(owner)
        }
    }

    /**
     * Only kind 7 has its own text; every constructor here sets a different kind, leaving the
     * default.
     */
    override fun toString(): String = when (kind) {
        7 -> "HttpRequestData(url=$scope, method=$dir)"
        else -> super.toString()
    }

    fun wanted() = (scope as Codes).awaited.value > 0

    companion object {
        /**
         * Prefixes the task owner with task:, the form sweep looks for when deciding which grants
         * to keep.
         */
        @JvmStatic
        fun owner(scope: ToolScope): String = "task:" + scope.owner
    }
}
