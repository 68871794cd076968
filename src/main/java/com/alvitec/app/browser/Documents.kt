/*
 * Opens a document through the ContentResolver and passes the stream to a suspending writer.
 *
 * Saves browser files into the shared Downloads folder. A download either goes to the system
 * DownloadManager with headers taken from the page, or, when push is set, runs as a coroutine in
 * watching with a cookie-aware OkHttp client. finished polls a DownloadManager entry until it
 * ends. savePageFile asks a PageBridge for a file's metadata, picks a MIME type and filename
 * through several fallbacks, and streams the bytes through write, which inserts a pending
 * MediaStore row and then either publishes or deletes it. The constructor sets context, key and
 * watching.
 */
package com.alvitec.app.browser

import android.app.DownloadManager
import android.content.ContentResolver
import android.content.Context
import android.content.ContentValues
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.WebResourceResponse
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Call
import okhttp3.Request
import java.io.ByteArrayInputStream
import java.io.File
import java.io.OutputStream
import java.util.UUID

class Documents(context: Context) {
    /**
     * Must be set before any call that reaches the content resolver or DownloadManager, or reading
     * it throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    lateinit var key: String
    /**
     * Push downloads are launched in this scope, so cancelling it cancels them.
     */
    lateinit var watching: CoroutineScope
    /**
     * Built on first use; withCookies derives clients from it with newBuilder, so they share its
     * connection pool and dispatcher.
     */
    internal val http by lazy { OkHttpClient() }

    init {
        this.context = context
        // A fresh key each run, so only this run's viewer pages may fetch files through /file.
        key = UUID.randomUUID().toString()
        watching = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    }

    fun download(
        url: String,
        agent: String,
        name: String,
        mime: String?,
        cookies: CookieManager,
        origin: String?,
        push: Boolean,
    ): Fetching {
        val library = Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // For "report.pdf" the period is at 6, giving stem "report" and kind ".pdf"; with no dot
        // the stem is the whole name and kind is empty.
        val period = name.lastIndexOf('.')
        val stem = if (period == -1) name else name.substring(0, period)
        val kind = name.substringAfterLast('.', "")
            .takeIf(String::isNotEmpty)
            ?.let { ".$it" }
            .orEmpty()
        // First name in Downloads that is not taken yet: name, stem(1).ext, stem(2).ext, ...
        val filename = generateSequence(0) { it + 1 }
            .map { round ->
                when {
                    // Round 0 keeps the name as given; if report.pdf and report(1).pdf both exist,
                    // round 2 yields report(2).pdf.
                    round == 0 -> name
                    else -> "$stem($round)$kind"
                }
            }
            .first { !File(library, it).exists() }
        // With push the file is fetched in-process, and the returned Own carries the chosen name
        // and its job.
        if (push) {
            val started = Own()
            started.name = filename
            val client = withCookies(cookies)
            val part = watching.launch(Dispatchers.IO) {
                download(started, url, agent, client, origin, mime, filename)
            }
            started.job = part
            // If the job fails or is cancelled before saved was completed, saved is completed
            // exceptionally so callers awaiting it are released.
            part.invokeOnCompletion { failure ->
                if (failure != null && !started.saved.isCompleted) {
                    started.saved.completeExceptionally(failure)
                }
            }
            return started
        }
        val request = DownloadManager.Request(Uri.parse(url))
            .addRequestHeader("User-Agent", agent)
            .setMimeType(mime)
            .setTitle(filename)
            .setDescription(
                origin
                    ?.toHttpUrlOrNull()
                    ?.takeUnless { it.host == "pdf.viewer.example" }
                    // An IP address has no registrable domain, so it is kept whole.
                    ?.let { it.topPrivateDomain() ?: it.host }
                    .orEmpty()
            )
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
            )
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
        // The Cookie header is added only when the CookieManager holds cookies for this URL, and
        // Referer only when an origin is known.
        cookies.getCookie(url)?.let { request.addRequestHeader("Cookie", it) }
        origin?.let { request.addRequestHeader("Referer", it) }
        val manager = context.getSystemService(DownloadManager::class.java)!!
        val download = Managed()
        // The id from enqueue is what finished later uses to query this entry.
        download.id = manager.enqueue(request)
        download.name = filename
        return download
    }

    // Polls the system download once a second until it has succeeded or failed.
    private suspend fun finished(download: Managed, progress: (Float) -> Unit): Boolean {
        val manager = context.getSystemService(DownloadManager::class.java)!!
        while (true) {
            val status = withContext(Dispatchers.IO) {
                // A null cursor or an empty result gives a null status, which the check below
                // treats as failure, so a removed entry ends the loop.
                manager.query(DownloadManager.Query().setFilterById(download.id))?.use { cursor ->
                    cursor.takeIf { it.moveToFirst() }?.let {
                        val total = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                        val done = it.getLong(
                            it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR),
                        )
                        // Total is unknown until the server reports a size, so progress is sent
                        // only when it is positive; 512 of 2048 bytes reports 0.25.
                        if (total > 0) {
                            progress(done.toFloat() / total)
                        }
                        it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    }
                }
            }
            // Pending, running and paused states fall through to the one-second delay, which also
            // lets cancelling the caller stop the polling.
            when (status) {
                DownloadManager.STATUS_SUCCESSFUL -> return true
                DownloadManager.STATUS_FAILED, null -> return false
            }
            delay(1000)
        }
    }

    /**
     * Looks up the MIME type off the main thread, then passes the URL's last path segment, the
     * label and that type to the four-argument mediaName with the platform extension lookup, and
     * returns the name together with the type.
     */
    suspend fun mediaName(
        url: String,
        label: String?,
        fallback: String?,
        cookies: CookieManager,
        origin: String?,
    ): Pair<String, String> {
        val type = withContext(Dispatchers.IO) {
            mediaType(url, fallback, cookies, origin)
        }
        return mediaName(
            Uri.parse(url).lastPathSegment,
            label,
            type,
            MimeTypeMap.getSingleton()::getExtensionFromMimeType,
        ) to type
    }

    suspend fun savePageFile(
        bridge: PageBridge,
        url: String,
        disposition: String?,
        format: String?,
        name: String?,
        origin: String?,
        named: (String) -> Unit,
    ): PageFile {
        val failed = PageFile.Failed
        val prepared = bridge.file(url) ?: return failed
        val token = prepared.first
        val file = prepared.second

        // An untapped entry ends the call before the size is checked.
        if (file["untapped"] != null) {
            return PageFile.Untapped
        }

        // A missing or non-numeric size yields Failed before any name is chosen.
        val announced = file["size"]?.jsonPrimitive?.longOrNull
            ?: return failed

        // Only the part after the last slash is kept, so "a/b/report.pdf" becomes "report.pdf";
        // blank names count as absent.
        val provided = file["name"]?.jsonPrimitive?.content
            ?.substringAfterLast('/')
            ?.trim()
            ?.takeIf(String::isNotEmpty)
        val mimes = MimeTypeMap.getSingleton()
        // The type comes first from the provided name's extension, then from the file's own type
        // with parameters dropped ("text/csv; charset=utf-8" gives "text/csv"), then from format
        // in the same way, and last octet-stream.
        val kind = provided
            ?.substringAfterLast('.', "")
            ?.lowercase()
            ?.let(mimes::getMimeTypeFromExtension)
            ?: file["type"]?.jsonPrimitive?.content
                ?.substringBefore(';')
                ?.trim()
                ?.takeIf(String::isNotBlank)
            ?: format
                ?.substringBefore(';')
                ?.trim()
                ?.takeIf(String::isNotBlank)
            ?: "application/octet-stream"

        // With no names and kind image/png this ends at "download.png"; a type with no known
        // extension gives plain "download".
        val filename = provided
            ?: name?.let { mediaName(null, it, kind, mimes::getExtensionFromMimeType) }
            ?: disposition?.takeIf(String::isNotBlank)
                ?.let { URLUtil.guessFileName("", it, kind) }
            ?: mimes.getExtensionFromMimeType(kind)?.let { "download.$it" }
            ?: "download"

        // The caller learns the name before any bytes are written.
        named(filename)

        return try {
            // Saved carries the display name that write returns, not the content URI.
            write(filename, kind, origin) { delivered ->
                bridge.savePageFileSaved(token, url, announced, delivered)
            }?.let { (_, saved) ->
                PageFile.Saved(saved)
            } ?: failed
        } finally {
            // fileDone is sent for the token whether write succeeds, returns null or throws.
            bridge.fileDone(token, url)
        }
    }

    fun withCookies(cookies: CookieManager): OkHttpClient {
        return http.newBuilder()
            .addNetworkInterceptor { chain ->
                val request = chain.request()
                val cookie = cookies.getCookie(request.url.toString())
                chain.proceed(
                    if (cookie == null) {
                        request
                    } else {
                        request.newBuilder().header("Cookie", cookie).build()
                    },
                )
            }
            .build()
    }

    suspend fun write(
        resolver: ContentResolver,
        uri: Uri,
        mode: String,
        body: suspend (OutputStream) -> Unit,
    ): Boolean {
        // Returns false when the resolver gives null. Exceptions from opening still propagate.
        val out = resolver.openOutputStream(uri, mode) ?: return false
        // use closes the stream even if body throws. Such exceptions propagate instead of
        // producing false.
        out.use { body(it) }
        return true
    }

    /** Fetches [url] in-process into Downloads, reporting through [own]. */
    private suspend fun download(
        own: Own,
        url: String,
        userAgent: String,
        client: OkHttpClient,
        referer: String?,
        mime: String?,
        name: String,
    ) {
        val documents = this
        // Any exception, a non-success status, or a null from documents.write all collapse to
        // null, so the complete call below runs with one value in every case.
        val saved: Pair<android.net.Uri, String>? =
            runCatching {
                val request =
                    Request.Builder()
                        .url(url)
                        .header("User-Agent", userAgent)
                        .apply { if (referer != null) header("Referer", referer) }
                        .build()
                // The call is stored in own.call before execute blocks, so the in-flight call can
                // be reached through own while the body is read.
                client.newCall(request).also { own.call = it }.execute().use { response ->
                    if (!response.isSuccessful) return@use null
                    // Example: mime "text/html; charset=utf-8" gives "text/html". A null or blank
                    // mime falls back to the response Content-Type, stripped the same way, and
                    // then to application/octet-stream.
                    val type =
                        mime?.substringBefore(';')?.trim()?.takeIf { it.isNotEmpty() }
                            ?: response.header("Content-Type")?.substringBefore(';')?.trim()
                                ?.takeIf { it.isNotEmpty() }
                                ?: "application/octet-stream"
                    // contentLength is -1 when the server sends no length, and that value is
                    // passed to own.progress unchanged.
                    val total = response.body.contentLength()
                    val input = response.body.source().inputStream()
                    // documents.write gets the requested name and resolved type and returns a uri
                    // and final name, or null, which ends the download with a null result.
                    val hit =
                        documents.write(name, type, null) { output ->
                            val buf = ByteArray(64 * 1024)
                            var copied = 0L
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                output(buf.copyOf(n))
                                copied += n
                                // Progress goes out after every read, so at most every 64 KiB.
                                own.progress(copied, total)
                            }
                            true
                        } ?: return@use null
                    // The stored name can differ from the requested one, so own.name takes the
                    // name that write reports.
                    own.name = hit.second
                    Pair(hit.first, type)
                }
            }.getOrNull()
        own.saved.complete(saved)
    }

    /** The MIME type the server gives for [url] (a HEAD request sent as the tab would, with its
     *  user agent [agent], cookies and page), else the one its extension names, else
     *  application/octet-stream. */
    fun mediaType(url: String, agent: String?, cookies: CookieManager, origin: String?): String {
        val served = runCatching {
            val request = Request.Builder().url(url).head()
                .apply { agent?.let { header("User-Agent", it) }; origin?.let { header("Referer", it) } }.build()
            withCookies(cookies).newCall(request).execute().use { it.header("Content-Type") }
        }.getOrNull()?.substringBefore(';')?.trim()?.takeIf(String::isNotEmpty)
        return served
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url))
            ?: "application/octet-stream"
    }

    /**
     * A file name for saved media: the address's last segment or the label when one is already a
     * plain file name (photo.jpeg), else the label or segment with the type's extension added; a
     * label "Sunset" of type image/webp gives "Sunset.webp", and nothing at all gives "image.webp".
     */
    fun mediaName(segment: String?, label: String?, type: String, extension: (String) -> String?): String {
        listOf(label, segment).firstOrNull { it != null && FILE.matches(it.trim()) }?.let { return it.trim() }
        val stem = (label ?: segment?.substringBeforeLast('.'))?.replace(Regex("[\\/:*?\"<>|]+"), " ")?.trim()
            ?.take(80)?.takeIf(String::isNotEmpty) ?: type.substringBefore('/').takeIf { it == "image" || it == "video" } ?: "download"
        val ext = KNOWN[type] ?: extension(type)
        return if (ext == null) stem else "$stem.$ext"
    }

    /**
     * Follows [fetching] until it ends: [progress] gets the share done (0 to 1) while it runs, and
     * [done] whether a file was saved.
     */
    fun watch(fetching: Fetching, progress: (Float) -> Unit, done: (Boolean) -> Unit): Job = watching.launch {
        val ok = when (fetching) {
            is Managed -> finished(fetching, progress)
            is Own -> {
                fetching.progress = { copied, total -> if (total > 0) progress(copied.toFloat() / total) }
                runCatching { fetching.saved.await() }.getOrNull() != null
            }
        }
        done(ok)
    }

    /** Cleans up after a stopped own fetch: a file it already saved is deleted. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun drop(own: Own) {
        if (!own.saved.complete(null) && own.saved.getCompletionExceptionOrNull() == null) {
            own.saved.getCompleted()?.let { (uri, _) -> context.contentResolver.delete(uri, null, null) }
        }
    }

    /**
     * Creates a pending Downloads row, lets fill push chunks into it, and publishes the row only
     * when fill returns true; otherwise the row is deleted and null is returned.
     */
    suspend fun write(
        name: String,
        type: String,
        origin: String?,
        fill: suspend (suspend (ByteArray) -> Unit) -> Boolean,
    ): Pair<Uri, String>? {
        val resolver = context.contentResolver
        val row = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, type)
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            // A pending entry stays hidden from other apps until IS_PENDING is cleared below.
            put(MediaStore.Downloads.IS_PENDING, 1)
            // The prefix check admits both http and https origins.
            origin?.takeIf { it.startsWith("http") }
                ?.let { put(MediaStore.Downloads.REFERER_URI, it) }
        }
        val uri = withContext(Dispatchers.IO) {
            resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, row)
        } ?: return null
        // Any exception from opening, filling or closing, cancellation included, becomes false, so
        // the row is still cleaned up below.
        val complete = runCatching {
            val destination = withContext(Dispatchers.IO) {
                resolver.openOutputStream(uri)
            } ?: return@runCatching false
            try {
                fill { chunk -> destination.write(chunk) }
            } finally {
                withContext(Dispatchers.IO) {
                    destination.close()
                }
            }
        }.getOrDefault(false)
        // NonCancellable lets the update or delete finish after the caller is cancelled, so no
        // pending row is left behind.
        return withContext(NonCancellable + Dispatchers.IO) {
            if (complete) {
                val done = ContentValues()
                done.put(MediaStore.Downloads.IS_PENDING, 0)
                resolver.update(uri, done, null, null)
                uri to name
            } else {
                resolver.delete(uri, null, null)
                null
            }
        }
    }

    /** A download on its way: its file name in Downloads. */
    sealed class Fetching {
        var name: String = ""
    }

    /** A download the app fetches itself (private tabs, video files): its job, the call in
     *  flight, its progress listener and the saved file's address and type. */
    class Own : Fetching() {
        lateinit var job: Job
        var call: Call? = null
        var progress: (Long, Long) -> Unit = { _, _ -> }
        val saved = CompletableDeferred<Pair<Uri, String>?>()
    }

    /** A download handed to the system's DownloadManager, by its id there. */
    class Managed : Fetching() {
        var id = 0L
    }

    /**
     * The three outcomes of savePageFile: Saved with the final display name, Untapped when the
     * bridge marks the file so, and Failed for everything else.
     */
    sealed class PageFile {
        data class Saved(val name: String) : PageFile()

        data object Untapped : PageFile()

        data object Failed : PageFile()
    }

    companion object {
        /**
         * Matches a bare name with no slash and a 2 to 5 character alphanumeric extension, such as
         * photo.jpeg; "a/b.png" and "notes.x" do not match.
         */
        val FILE = Regex("^[^/]+\\.[A-Za-z0-9]{2,5}$")
        val KNOWN = mapOf(
            "image/jpeg" to "jpg",
            "image/svg+xml" to "svg",
            "image/avif" to "avif",
            "image/webp" to "webp",
        )

        /**
         * An empty 403 text/plain response; returned from a WebView request interception, the page
         * sees Forbidden with no body.
         */
        fun refused(): WebResourceResponse {
            return WebResourceResponse(
                "text/plain",
                "utf-8",
                403,
                "Forbidden",
                emptyMap(),
                ByteArrayInputStream(ByteArray(0)),
            )
        }
    }
}
