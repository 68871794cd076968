/*
 * Keeps the video saves the user started from pages, each a VideoRun listed in runs until it
 * is dismissed. start looks for the video on the tab's page and hands it to the document
 * downloader (one file) or to a VideoMuxWorker (video and sound apart); both report back through
 * change, end and jobEnded. The fetches in flight are kept in fetches, so a stopped save can
 * cancel its own; a private tab's mux job waits in gone instead of in the stored work input.
 */
package com.alvitec.app.video

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import com.alvitec.app.browser.Documents
import com.alvitec.app.browser.WebViewEngine
import com.alvitec.app.browser.WebViewTab
import com.alvitec.app.ui.RootLambda17
import com.alvitec.core.browser.Tab
import com.alvitec.core.browser.VideoPages
import com.alvitec.core.browser.VideoSite
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonPrimitive

/** The video saves of this run of the app, and how each one goes. */
class Videos(
    /** The application: WorkManager's context, and the one a saved video is played from. */
    val context: Context,
    /** The browser engine, whose documents fetch a file and whose private profile lends cookies. */
    val engine: () -> WebViewEngine,
    private val scope: CoroutineScope,
) {
    /** Every save not yet dismissed, oldest first. */
    val runs = MutableStateFlow<List<VideoRun>>(emptyList())

    /** The saves shown as lines on their pages. */
    val shown: StateFlow<List<VideoRun>> = runs.asStateFlow()

    /** The file fetches in flight, by run id. */
    val fetches = ConcurrentHashMap<String, Documents.Fetching>()

    /** The mux jobs of private tabs' saves, by run id; they never go into stored work input. */
    val gone = ConcurrentHashMap<String, MuxJob>()

    /** The notices of the saves, with their channels made. */
    val notices: VideoNotices by lazy { RootLambda17(4).also { it.captured = this }() as VideoNotices }

    /** Posts or updates the running notice of save [id], the file [name], [done] when known. */
    fun notice(id: String, name: String, done: Float?) = notices.manager.notify(id.hashCode(), notices.running(id, name, done))

    /** The service a post page at [url] belongs to, or null for any other page. */
    fun site(url: String): VideoSite? = VideoPages.of(url)

    /** Whether [tab]'s page shows a video. */
    suspend fun hasVideo(tab: Tab): Boolean {
        val engine = tab.engine ?: return false
        return WebViewTab.main { engine.shownVideo(false) }?.get("found")?.jsonPrimitive?.content == "true"
    }

    /**
     * Starts saving the video of [tab]'s page and gives the run's id, or null when the page is
     * no post of a known service. A [silent] save leaves no line behind when no video is found.
     */
    fun start(tab: Tab, silent: Boolean): String? {
        val page = tab.state.value.url
        val site = site(page) ?: return null
        val id = UUID.randomUUID().toString()
        runs.update { it + VideoRun(id, tab.id, tab.private) }
        scope.launch {
            try {
                VideoDownloaderStart(tab, this@Videos, false, site, page, id).download()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                end(id) { it.copy(failure = "Couldn't find the video on this page") }
            }
            if (silent && runs.value.any { it.id == id && it.failure != null }) dismiss(id)
        }
        return id
    }

    /** Changes run [id] by [update]. */
    fun change(id: String, update: (VideoRun) -> VideoRun) =
        runs.update { runs -> runs.map { if (it.id == id) update(it) else it } }

    /** Settles run [id] by [update]; its fetch is no longer tracked. */
    fun end(id: String, update: (VideoRun) -> VideoRun) {
        fetches.remove(id)
        change(id) { update(it).copy(done = null) }
    }

    /** Settles run [id] as its mux job ended: [saved], failed for [failure], or stopped with neither. */
    fun jobEnded(id: String, saved: VideoRun.Saved?, failure: String?) {
        gone.remove(id)
        end(id) { it.copy(saved = saved, failure = failure, stopped = saved == null && failure == null) }
    }

    /** The saved file of a finished [fetching], or null when it has none. */
    fun saved(fetching: Documents.Fetching): VideoRun.Saved? = when (fetching) {
        is Documents.Own -> fetching.saved.takeIf { it.isCompleted }?.getCompleted()
            ?.let { (uri, type) -> VideoRun.Saved(fetching.name, uri, type) }
        is Documents.Managed -> context.getSystemService(DownloadManager::class.java)
            ?.getUriForDownloadedFile(fetching.id)?.let { VideoRun.Saved(fetching.name, it, "video/mp4") }
    }

    /** Plays the saved file of [run]; a run without one is left alone. */
    fun open(run: VideoRun) {
        val saved = run.saved ?: return
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW).setDataAndType(saved.uri, saved.type)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
        }
    }

    /** Takes [run]'s line away. */
    fun dismiss(run: VideoRun) = dismiss(run.id)

    /** Takes the line of run [id] away. */
    fun dismiss(id: String) = runs.update { runs -> runs.filterNot { it.id == id } }
}
