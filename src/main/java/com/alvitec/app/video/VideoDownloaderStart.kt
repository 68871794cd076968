/*
 * Resolves a video on a page and starts its download for one run id. Cookies and a user agent come
 * from the live WebView tab, or, when there is none, from a profile cookie store. The site's
 * source then fetches a Found result on the IO dispatcher. A Failed result ends the run. A File
 * goes to the document downloader, which feeds progress back into the run. Video and audio Parts
 * are queued as WorkManager work whose id is the run id.
 */
package com.alvitec.app.video

import android.webkit.CookieManager
import android.webkit.WebSettings
import androidx.webkit.ProfileStore
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import com.alvitec.app.browser.read
import com.alvitec.core.browser.Tab
import com.alvitec.core.browser.VideoSite
import com.alvitec.core.vault.VaultTaskLambda
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class VideoDownloaderStart(
    val tab: Tab, val videos: Videos, val pressed: Boolean,
    val site: VideoSite, val page: String, val id: String,
) {
    /**
     * Missing keys and JSON nulls both become empty text: {"title":null} gives "" and
     * {"title":"Clip"} gives "Clip".
     */
    private fun text(key: String, shown: JsonObject): String =
        shown[key]?.jsonPrimitive?.takeUnless { it is JsonNull }?.content ?: ""

    suspend fun download() {
        val engine = videos.engine()
        val live = tab.engine
        val cookies: CookieManager
        val agent: String
        if (live != null) {
            cookies = live.cookies
            agent = live.userAgent
        } else {
            // No live tab: the profile's cookie store, a separate profile for private tabs
            val profile = if (tab.private) engine.privateProfile
                    ?: ("private${UUID.randomUUID().toString().take(8)}")
                .also { engine.privateProfile = it }
            else "Default"
            // Drops the "; wv" and " Version/4.0" tokens, so "(Linux; Android 14; wv)" becomes
            // "(Linux; Android 14)".
            agent = WebSettings.getDefaultUserAgent(engine.context)
                .replace("; wv", "").replace(" Version/4.0", "")
            cookies = ProfileStore.getInstance().getOrCreateProfile(profile).cookieManager
        }

        // Only a reported video whose "found" field is "true" becomes a ShownVideo. Otherwise, and
        // whenever there is no live tab, shown stays null.
        val shown = if (live == null) null else live.shownVideo(pressed)?.let {
            if (it["found"]?.jsonPrimitive?.content == "true") ShownVideo(
                text("src", it), text("link", it), text("title", it),
                text("description", it), text("about", it))
            else null
        }

        val source = when (site) {
            VideoSite.TikTok -> TikTokVideos
            VideoSite.Instagram -> InstagramVideos
            VideoSite.X -> XVideos
        }
        // The site's page script only runs when the tab showed a video
        val scene = source.pageScript?.takeIf { shown != null }?.let { live?.read(it) }
        // The query carries the same cookies and agent that the download later uses, plus the
        // media the live tab recorded, or an empty list without a tab.
        val query = VideoQuery(page, SiteHttp(page, agent, cookies), shown,
            live?.media?.toList() ?: emptyList(), scene)
        val found = withContext(Dispatchers.IO) {
            com.alvitec.app.ui.findVideo(source, query, site)
        }
        // The run may have been stopped while the video was looked up
        if (videos.runs.value.none { it.id == id && it.running }) return
        when (found) {
            is Found.Failed -> videos.end(id, VideoRunUpdate(0).apply{this.found=found})
            is Found.File -> videos.engine().documents.download(
                found.url, agent, found.name, "video/mp4", cookies, page, tab.private).let { d ->
                videos.fetches[id] = d
                // The handle is kept in videos.fetches under the run id, and the run takes the
                // file's name and starts counting.
                videos.change(id) { it.copy(name = d.name, done = 0f) }
                val documents = videos.engine().documents
                // The save's notice shows from its start and follows each new percent, as a mux
                // job's does; the completion callback settles the run through VaultTaskLambda kind 1
                // (a stopped run stays stopped, else it is saved or failed) and ends the notice as
                // the run ended.
                videos.notice(id, d.name, null)
                documents.watch(d, { progress ->
                    val before = videos.runs.value.firstOrNull { it.id == id }?.done ?: 0f
                    videos.change(id) { it.copy(done = progress) }
                    if ((progress * 100).toInt() != (before * 100).toInt()) videos.notice(id, d.name, progress)
                }, { ok ->
                    val settle = VaultTaskLambda(1).apply { f0 = videos.saved(d)?.takeIf { ok }?.let { it.uri to it.type }; f1 = d }
                    videos.end(id) { settle(it) as VideoRun }
                    val run = videos.runs.value.firstOrNull { it.id == id }
                    videos.notices.ended(id, d.name, run?.saved, run?.failure)
                })
            }
            is Found.Parts -> {
                videos.change(id, VideoRunUpdate(1).apply{this.found=found})
                val job = MuxJob(found.video, found.audio, found.name, agent, page)
                // Only the tab id and the private flag are stored for every run.
                val input = Data.Builder().putString("tab", tab.id).putBoolean("private", tab.private)
                // A private tab's job stays in memory instead of the stored work input
                if (tab.private) {
                    videos.gone[id] = job
                } else {
                    input.putString("video", found.video).putString("audio", found.audio)
                        .putString("name", found.name).putString("agent", agent)
                        .putString("referer", page)
                }
                // id must be a UUID string or fromString throws, and it ties the work to the run.
                // When expedited quota runs out, the job runs as ordinary work.
                val work = OneTimeWorkRequestBuilder<VideoMuxWorker>().setId(UUID.fromString(id))
                    .setInputData(input.build()).setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .build()
                WorkManager.getInstance(videos.context).enqueue(work)
            }
        }
    }
}
