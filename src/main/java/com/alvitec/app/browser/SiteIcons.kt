/*
 * Keeps small site icons keyed by a normalized host, looking first in an in-memory LRU, then in
 * PNG files in the cache directory, and only then on the network. load is the entry point. A
 * memory or disk hit returns at once and may start a background refresh; a miss goes through a
 * three-permit semaphore to fetched. fetched reads the home page, its icon links and manifest,
 * tries up to four candidates and decodes the first that works. Every icon kept passes through
 * keep, which writes memory and disk and emits the key on updated. The tried map and the .tried
 * files hold the attempt records that due and refresh consult.
 */
package com.alvitec.app.browser

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.webkit.WebSettings
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.scale
import android.content.Context
import com.alvitec.core.browser.IconLink
import com.alvitec.core.browser.IconLinks
import com.alvitec.core.browser.IconPolicy
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Site icons (what sites call their favorites icons) for bookmarks, history and tabs.
 *
 * Held in memory first, then on disk, and fetched from the site only when online. Disk
 * trouble is never fatal, and a site with no icon, or one that blocks the fetch, simply
 * gets none.
 */
class SiteIcons(private val context: Context, val scope: CoroutineScope) {

    /**
     * The last attempt per key, held here and on disk. [IconPolicy.Outcome.Found] is tried
     * again after thirty days, [IconPolicy.Outcome.None] after a day, and an unreachable
     * site after an hour.
     */
    private val tried = ConcurrentHashMap<String, IconPolicy.Tried>()

    /**
     * Sized by bitmap bytes, so the limit counts pixel memory rather than entries. At density 3
     * the target is 120px, a 120x120 ARGB bitmap takes 57,600 bytes, and about 218 such icons fit.
     */
    internal val memory = object : LruCache<String, ImageBitmap>(12 * 1024 * 1024) {
        override fun sizeOf(key: String, value: ImageBitmap): Int = value.asAndroidBitmap().byteCount
    }
    /**
     * Keys whose disk file was missed. Later loads skip the file read, and keep removes the key
     * once an icon arrives.
     */
    private val absent = ConcurrentHashMap.newKeySet<String>()
    /**
     * Keys that already had a background refresh launched. Keys are never removed, so each key
     * refreshes at most once per process.
     */
    private val checking = ConcurrentHashMap.newKeySet<String>()

    /** At most three fetches in flight. */
    private val permits = Semaphore(3)

    /** The key of each icon as it is kept. */
    private val changes = MutableSharedFlow<String>(extraBufferCapacity = 64)

    /**
     * No replay: a collector hears only of keys kept after it subscribes.
     */
    val updated: SharedFlow<String> = changes.asSharedFlow()

    /** The size icons are decoded to, in pixels. */
    private val target = ceil(40 * context.resources.displayMetrics.density).toInt()
        .coerceIn(16, 160)

    /**
     * A failed mkdirs is ignored; the reads and writes that follow fail inside their own
     * runCatching.
     */
    private val dir by lazy {
        File(context.cacheDir, "siteicons").apply { runCatching { mkdirs() } }
    }

    /** Built on first fetch only. */
    private val http by lazy {
        // callTimeout bounds the whole exchange, including redirects and reading the body,
        // whatever the per-step timeouts allow.
        OkHttpClient.Builder()
            .connectTimeout(5_000, TimeUnit.MILLISECONDS)
            .readTimeout(SiteIcon.IconTimeoutMs, TimeUnit.MILLISECONDS)
            .callTimeout(10_000, TimeUnit.MILLISECONDS)
            .build()
    }

    /** The engine's own user-agent, read once. */
    @Volatile private var agent: String? = null

    /** The image already in hand, for the caller that cannot draw before the icon arrives. */
    fun cached(host: String): ImageBitmap? = memory[key(host)]

    /**
     * Answers at once from memory or disk; reaches the network only when online, and only
     * for a plain host name.
     */
    suspend fun load(host: String, online: Boolean): ImageBitmap? {
        val key = key(host)
        if (key.isEmpty()) return null

        // A memory hit is returned without waiting; refresh only schedules work in the background.
        memory[key]?.let {
            if (online) refresh(host, key)
            return it
        }
        // Known to have no icon: do not look again on disk.
        if (key !in absent) {
            // Decoding happens off the caller's thread. A file that fails to decode counts as a
            // miss.
            val onDisk = withContext(Dispatchers.IO) { readDisk(key) }
            if (onDisk != null) {
                val image = onDisk.asImageBitmap()
                memory.put(key, image)
                if (online) refresh(host, key)
                return image
            }
        }

        // Marked after any miss, so the next call goes straight past the disk.
        absent += key
        // Only a plain host name is ever asked for.
        if (!online || !HOST.matches(host)) return null
        // due is checked only after the permit is taken. If another fetch for the same key
        // finished while this one waited, its fresh record makes this call return null without a
        // request.
        return withContext(Dispatchers.IO) {
            permits.withPermit { if (due(key)) fetched(host, key, force = false) else null }
        }
    }

    /**
     * Fetches again in the background once the last attempt is old enough, at most once per
     * run for each key.
     */
    private fun refresh(host: String, key: String) {
        // Checks only the in-memory record. When there is none, the launch goes ahead and due
        // reads the disk record inside the permit.
        tried[key]?.let {
            if (System.currentTimeMillis() - it.at < after(it.outcome)) return
        }
        // add returns false for a key already launched, so no second launch happens.
        if (checking.add(key)) scope.launch(Dispatchers.IO) {
            permits.withPermit { if (due(key)) fetched(host, key, force = false) }
        }
    }

    /** Whether the last attempt, from memory or from disk, is old enough to try again. */
    private fun due(key: String): Boolean {
        // The .tried file's modification time stands for the attempt time and its text names the
        // outcome. Text that doesn't parse counts as None, and the loaded record is cached in
        // tried.
        val last = tried[key] ?: File(dir, "$key.tried").takeIf { it.exists() }?.let { file ->
            val at = file.lastModified()
            val outcome = runCatching { IconPolicy.Outcome.valueOf(file.readText().trim()) }
                .getOrDefault(IconPolicy.Outcome.None)
            IconPolicy.Tried(at, outcome).also { tried[key] = it }
        }
        // With no record the key is due. For example, an Unreachable outcome from 61 minutes ago
        // gives 3,660,000 ≥ 3,600,000, so it is due.
        return last == null || System.currentTimeMillis() - last.at >= after(last.outcome)
    }

    /**
     * Fetches, decodes and keeps the best icon the site offers, and records how the attempt
     * went.
     */
    private fun fetched(host: String, key: String, force: Boolean): ImageBitmap? {
        // answered means some request got a definite reply; unreachable means some request failed
        // in a way that may pass.
        var answered = false
        var unreachable = false
        var bitmap: Bitmap? = null
        val problems = mutableListOf<String>()

        // Wraps each network step. A non-null result marks answered, while a null result, such as
        // a reply with no body, marks neither flag.
        fun <T> attempt(run: () -> T?): T? = runCatching(run)
            .onSuccess { if (it != null) answered = true }
            .onFailure {
                // A refusal we met once is deterministic, so re-trying cannot help. Only
                // silence, time-outs and a shed request are ours in doubt.
                if (it is Refused && !it.busy) answered = true else unreachable = true
                problems += "${it::class.simpleName}: ${it.message}"
            }
            .getOrNull()

        // Any exception from parsing or resolving is swallowed here, so an outcome is still
        // recorded below.
        runCatching {
            val home = "https://$host/"
            val page = attempt { fetchPage(home) }
            val base = page?.first ?: home

            // When the page fetch failed, only the favicon.ico paths remain as candidates.
            val links = page?.second?.let { html ->
                val listed = IconLinks.parse(html)
                    .mapNotNull { link -> resolve(base, link.href)?.let(link::copy) }
                // The manifest costs a request of its own, asked only when the page names one.
                val manifest = IconLinks.manifest(html)
                    ?.let { resolve(base, it) }
                    ?.let { url -> attempt { fetchPage(url) } }
                    ?.let { (final, json) ->
                        IconLinks.manifestIcons(json)
                            .mapNotNull { link -> resolve(final, link.href)?.let(link::copy) }
                    }
                listed + (manifest ?: emptyList())
            } ?: emptyList()

            // Last and lowest: the conventional path, which has no size at all.
            val named = listOfNotNull(resolve(base, "/favicon.ico"), resolve(home, "/favicon.ico"))
                .map { IconLink(it, 0) }

            // Ranked page and manifest links come first, then the two favicon.ico URLs, with
            // duplicate URLs dropped. With four or more page links, favicon.ico is never tried.
            for (link in (IconLinks.order(target, links) + named).distinctBy { it.href }.take(4)) {
                // A failed fetch moves on to the next candidate.
                val raw = attempt { fetchIcon(link) } ?: continue
                // Bytes that don't decode also move on, so the first decodable candidate wins.
                bitmap = decode(raw) ?: continue
                break
            }
        }

        // A page that simply has no icon is answered, and remembered for a day; a page that
        // timed out is remembered as unreachable, and asked again within the hour.
        val outcome = when {
            bitmap != null -> IconPolicy.Outcome.Found
            // For example, a page that answers 200 with no icons plus a 404 favicon gives None,
            // while a 503 favicon sets unreachable and gives Unreachable.
            answered && !unreachable -> IconPolicy.Outcome.None
            else -> IconPolicy.Outcome.Unreachable
        }
        // Recorded before checking for a bitmap, so a failed fetch also pushes back the next
        // attempt. If the file write fails, only the in-memory record remains.
        val record = IconPolicy.Tried(System.currentTimeMillis(), outcome)
        tried[key] = record
        runCatching { File(dir, "$key.tried").writeText(outcome.name) }

        // With no bitmap the cached image is left as it was.
        val found = bitmap ?: return null

        // Unless forced, a fetch gives way to the icon already held when that one is larger;
        // a re-encode of the same icon must not repaint every row for nothing.
        if (!force) {
            val current = memory[key]
            // Only widths are compared, so an equal width replaces the held icon. A held 96px icon
            // beats a fetched 48px one, and no change is emitted.
            if (current != null && current.asAndroidBitmap().width > found.width) return current
        }

        return keep(key, found)
    }

    /** Keeps the icon a page of [host] showed, in place of any fetched one. */
    fun record(host: String, bitmap: Bitmap) {
        keep(key(host), scaled(bitmap))
    }

    /** The one place an icon enters the cache and says it did. */
    internal fun keep(key: String, bitmap: Bitmap): ImageBitmap {
        val image = bitmap.asImageBitmap()
        memory.put(key, image)
        // Lets a later load consult the disk again for this key.
        absent.remove(key)
        runCatching {
            // Written aside first, so a half-written file is never read as the icon.
            val temp = File(dir, "$key.png.tmp")
            temp.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // If the rename fails, the old PNG, if any, stays in place and the .tmp file is left
            // behind.
            temp.renameTo(File(dir, "$key.png"))
        }
        // tryEmit doesn't suspend. A key is dropped when a subscriber's 64-slot buffer is full,
        // and it is simply lost when nobody collects.
        changes.tryEmit(key)
        return image
    }

    /** The icon kept on disk under [key], or null. */
    internal fun read(key: String): Bitmap? = readDisk(key)

    private fun readDisk(key: String): Bitmap? {
        // A missing file is a plain miss; a decode failure or exception also yields null.
        val file = File(dir, "$key.png").takeIf { it.exists() } ?: return null
        return runCatching { BitmapFactory.decodeFile(file.path) }.getOrNull()
    }

    /** Fetches the page, keeping where it finally answered — the redirect is the base a link is read from. */
    private fun fetchPage(url: String): Pair<String, String>? = call(url, SiteIcon.MaxPageBytes, "text/html,*/*;q=0.8") { final, bytes ->
        final to bytes.toString(Charsets.UTF_8)
    }

    /** The icon itself, read up to its limit. */
    private fun fetchIcon(link: IconLink): ByteArray? = call(
        link.href, SiteIcon.MaxIconBytes, "image/png,image/vnd.microsoft.icon,image/webp,image/avif,image/*;q=0.9,*/*;q=0.5",
    ) { _, bytes -> bytes }

    /**
     * Throws Refused for any non-2xx reply. Network exceptions propagate to the attempt helper,
     * which sorts them into answered or unreachable.
     */
    private fun <T> call(url: String, limit: Long, accept: String, read: (String, ByteArray) -> T?): T? {
        // The engine's own user-agent, with the app's name added.
        val request = Request.Builder().url(url)
            .header("User-Agent", agent ?: (runCatching { WebSettings.getDefaultUserAgent(context) }
                .getOrDefault("Mozilla/5.0 (Linux; Android)") + " AlviTec/0.1.38")
                .also { agent = it })
            .header("Accept", accept)
            .header("Accept-Language", Locale.getDefault().toLanguageTag() + ",en;q=0.8")
            .build()

        // execute blocks the thread, which is why every caller runs on Dispatchers.IO.
        val response = http.newCall(request).execute()

        return response.use { reply ->
            if (!reply.isSuccessful) {
                // Too many requests and server errors may pass; any other refusal is an answer.
                throw Refused("HTTP ${reply.code}", reply.code == 429 || reply.code >= 500)
            }
            // A null body returns null, so the step counts as neither answered nor failed.
            val body = reply.body ?: return null
            val source = body.source()
            // Buffers up to limit bytes, or fewer when the body ends first.
            source.request(limit)
            // Anything past the limit is never read, so an oversized icon arrives truncated and
            // usually fails to decode.
            val bytes = source.buffer.readByteArray(minOf(source.buffer.size, limit))
            // Passes the post-redirect URL so that page links resolve against where the page
            // actually came from.
            read(reply.request.url.toString(), bytes)
        }
    }

    /**
     * busy is true for 429 and 5xx, which fetched counts as unreachable rather than answered.
     */
    private class Refused(message: String, val busy: Boolean) : Exception(message)

    companion object {
        /** A host worth asking at all; anything else never gets a request. */
        @JvmField
        val HOST = Regex("^[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$")

        @JvmStatic
        fun key(host: String): String =
            host.lowercase(Locale.ROOT).removePrefix("www.").replace(Regex("[^a-z0-9.-]"), "_").take(120)

        /** Resolves [href] against [base] and insists on https. */
        @JvmStatic
        fun resolve(base: String, href: String): String? =
            base.toHttpUrlOrNull()?.newBuilder(href)?.build()?.takeIf { it.scheme == "https" }?.toString()

        /** How long an outcome stands before the site is asked again, in milliseconds. */
        private fun after(outcome: IconPolicy.Outcome): Long = when (outcome) {
            // 2,592,000,000 ms.
            IconPolicy.Outcome.Found -> 30L * 24 * 60 * 60 * 1000
            // 86,400,000 ms.
            IconPolicy.Outcome.None -> 24L * 60 * 60 * 1000
            // 3,600,000 ms.
            IconPolicy.Outcome.Unreachable -> 60L * 60 * 1000
        }
    }

    private fun decode(bytes: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // The bounds pass reads only the header. Bytes that aren't an image leave the sizes at
        // zero or below and are rejected here.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        // Decoded no larger than needed for the target size.
        var sample = 1
        val largest = maxOf(bounds.outWidth, bounds.outHeight)
        // Doubles the sample while the halved size still reaches the target. For 256px and a 120px
        // target, 256/2=128 ≥ 120 gives sample 2, then 256/4=64 stops the loop.
        while (largest / (sample * 2) >= target) sample *= 2

        val decoded = BitmapFactory.decodeByteArray(
            bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return null
        // The sampled image can still exceed the target, as 128px does in the example above, so it
        // is scaled down.
        return scaled(decoded)
    }

    /** Sampling lands only on powers of two: the last stretch is what finishes the width. */
    internal fun scaled(bitmap: Bitmap): Bitmap {
        val largest = maxOf(bitmap.width, bitmap.height)
        // Smaller icons are kept at their own size and never enlarged.
        if (largest <= target) return bitmap
        val scale = target.toFloat() / largest
        // The longer side lands exactly on the target and the aspect ratio is kept: 128x64 with a
        // 120px target scales by 0.9375 to 120x60.
        return bitmap.scale((bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1))
    }
}
