/*
 * The app's records that R8 merged into one class under OkHttp's Request name (the first commit
 * types the wiring's screenCaptures and privateSession, the feedback notes' screenshots and the
 * settings sheet with it, but holds no body of it). Six untyped slots, whose meaning is set by the
 * constructor that filled them: the screenshot store keeps the latest capture and the copies kept
 * for feedback notes; the private session switches the browser's private tabs on and off; the
 * grant checker tells whether a task's vault grant covers an item; kind 7 is the settings sheet
 * that the ask pipeline fills.
 */
package com.alvitec.app

import android.content.Context
import android.graphics.Bitmap
import com.alvitec.core.browser.Browser
import com.alvitec.core.browser.BrowserToolException
import com.alvitec.core.browser.Tab
import com.alvitec.core.db.IndexQueries
import com.alvitec.core.vault.Secrets
import com.alvitec.core.vault.Vault
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Plays one of the app's records, picked by the constructor; each keeps its state in the shared
 * slots.
 */
class Records {
    @JvmField var url: Any? = null
    @JvmField var method: Any? = null
    @JvmField var headers: Any? = null
    @JvmField var body: Any? = null
    @JvmField var tags: Any? = null
    @JvmField var view: Any? = null

    /** A record whose slots its maker fills, such as the settings sheet (kind 7). */
    constructor(kind: Int)

    /**
     * Screenshot store: headers is the file of the latest capture, body the folder of the copies
     * kept for feedback notes, tags a counter that moves at every change (view shows it
     * read-only), and method says whether a screenshot is copied at all.
     */
    constructor(context: Context, copies: () -> Boolean) {
        url = context
        method = copies
        headers = File(context.cacheDir, "screenshot.png")
        body = File(context.filesDir, "feedback-shots")
        val changes = MutableStateFlow(0L)
        tags = changes
        view = changes.asStateFlow()
    }

    /** Private session: body is the browser's private flag, read-only. */
    constructor(browser: Browser) {
        url = browser
        body = browser.privateSession
    }

    /**
     * Grant checker: url holds the vault's queries, body the browser whose tabs the tools name and
     * headers the vault whose items a grant opens.
     */
    constructor(q: IndexQueries, browser: Browser, vault: Vault) {
        url = q
        body = browser
        headers = vault
    }

    /**
     * The grant checker's open request: [id]'s secrets when [owner] is absent or its grant covers
     * the item, and the vault is open; null otherwise, since this never asks to unlock.
     */
    fun open(id: String, owner: String?): Secrets? =
        if (owner != null && !covers(owner, id)) null else runCatching { (headers as Vault).open(id) }.getOrNull()

    /** The grant checker's open tab [tab], or a tool error the agent reads when none is open. */
    fun find(tab: String): Tab = (body as Browser).tab(tab) ?: throw BrowserToolException("No tab $tab is open.")

    /** Whether a grant of [owner] covers the vault item [item]. */
    fun covers(owner: String, item: String): Boolean = (url as IndexQueries).grantCovers(owner, item)

    /** Keeps [shot] as the latest capture, then recycles it. */
    fun capture(shot: Bitmap) {
        val file = headers as File
        runCatching { file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        shot.recycle()
        @Suppress("UNCHECKED_CAST")
        (tags as MutableStateFlow<Long>).value += 1L
    }

    /** When the latest capture was taken, in milliseconds, or null when there is none. */
    fun latest(): Long? = (headers as File).takeIf(File::exists)?.lastModified()

    /** The copy of a capture kept for the note [key]. */
    fun keptOf(key: String): File = File(body as File, "$key.png")

    /** Deletes the copy kept for [key], if any. */
    fun drop(key: String) {
        if (keptOf(key).delete()) {
            @Suppress("UNCHECKED_CAST")
            (tags as MutableStateFlow<Long>).value += 1L
        }
    }

    /** Starts a private session: tabs opened from now on are private. */
    fun start() {
        (url as Browser).privateOn.value = true
    }

    /** Ends the private session: its tabs are closed and new tabs are no longer private. */
    fun end() {
        val browser = url as Browser
        browser.privateOn.value = false
        browser.tabs.value.filter { it.private }.forEach(browser::close)
    }

    /** The private session's flag: true while tabs open private. */
    @Suppress("UNCHECKED_CAST")
    val session: StateFlow<Boolean> get() = body as StateFlow<Boolean>

    /** The screenshot store's change counter, which moves at every capture or drop. */
    @Suppress("UNCHECKED_CAST")
    val changes: StateFlow<Long> get() = view as StateFlow<Long>

    /** The settings sheet's events (kind 7), read-only. */
    @Suppress("UNCHECKED_CAST")
    val right: SharedFlow<Any> get() = view as SharedFlow<Any>
}
