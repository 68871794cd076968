/*
 * Builds the live line's tap handler as a lambda that reads its state only when tapped. The
 * branches are tried in order and only the first match runs: pending ask, app ask, prompt row,
 * find line, then video line. Stopping a video first handles a fetch tracked in videos.fetches,
 * through DownloadManager or by cancelling its own job and call, and otherwise cancels queued
 * WorkManager work keyed by the run id.
 */
package com.alvitec.app.ui

import android.app.DownloadManager
import android.content.Intent
import androidx.compose.runtime.State
import androidx.work.WorkManager
import com.alvitec.app.Wiring
import com.alvitec.app.browser.Documents
import com.alvitec.app.browser.Prompts
import com.alvitec.app.ui.kit.LineState
import com.alvitec.core.browser.Tab
import com.alvitec.core.browser.TabState
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Tap on the live line: allow a pending ask, open an app ask or run the prompt row's
 * action, search the site for a missed find, or stop or play a video run. */
internal fun LivePageTap(
    ask: Prompts.AppAsk?,
    ui: PageVaultUi,
    line: LineState?,
    selected: LineState?,
    run: com.alvitec.app.video.VideoRun?,
    wiring: Wiring,
    asking: State<Prompts.Asking?>,
    tabState: StateFlow<TabState>,
    tab: Tab,
    host: String,
): () -> Unit = {
    val showing = asking.value
    when {
        // A pending ask: allow it.
        showing != null -> showing.allow()
        // An app ask: tap opens it.
        ask != null -> ask.open()
        // The prompt row: tap runs its action. A sign-in offer in its own slot leaves this line
        // to the branches below.
        ui.line != null && line === ui.line -> ui.onLineAction()
        // The find line: search the site for the word that was not found.
        line === selected -> {
            val missed = tabState.value.missed
            // With no missed word the tap on the find line does nothing.
            if (missed != null) {
                // Forget the missed word, then search for it on this site.
                tab.forgetMissed()
                // For host "example.org" and missed word "foo", the provider's url gets the query
                // "site:example.org foo".
                wiring.browser.openUser(wiring.browser.settings.searchProvider.value.url("site:$host $missed"))
            }
        }
        // A video line: a running video is stopped, a done one plays its saved file.
        run != null && line == videoLine(run) -> if (run.running) {
            val videos = wiring.videos
            val id = run.id
            // The run is marked stopped in the store before any fetch is cancelled.
            videos.change(id) { it.copy(stopped = true) }
            // Removing the entry takes ownership of the fetch, so it is cancelled once, and null
            // means none is tracked.
            val fetching = videos.fetches.remove(id)
            if (fetching != null) {
                val documents = videos.engine().documents
                when (fetching) {
                    is Documents.Managed -> documents.context.getSystemService(DownloadManager::class.java)
                        ?.remove(fetching.id)
                    is Documents.Own -> {
                        // Stop the own fetch, then clean up off the main thread.
                        fetching.job.cancel()
                        fetching.call?.cancel()
                        // The drop runs after the job and call are cancelled, on the IO dispatcher
                        // in the watching scope.
                        documents.watching.launch(Dispatchers.IO) { documents.drop(fetching) }
                    }
                }
            } else {
                // Not fetching any more: cancel its queued work instead.
                WorkManager.getInstance(videos.context).cancelWorkById(UUID.fromString(id))
            }
        } else {
            // A finished run with no saved file ignores the tap.
            run.saved?.let { saved ->
                runCatching {
                    // NEW_TASK is needed because the start goes through a non-activity context,
                    // and the grant lets the player read the uri.
                    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(saved.uri, saved.type)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    wiring.videos.context.startActivity(intent)
                }.onFailure {
                    wiring.appCommands.say("No app on this phone plays ${saved.name}")
                }
            }
        }
    }
}
