/*
 * Two composables feed live data into stateless screens. LiveDownloads lists the app's saved
 * files, lists them again on each resume and after a delete, and turns each file into a row; row
 * actions look the file up by id and report their outcome through a one-line note. LiveFeedback
 * finds the open feedback draft, rebuilds its FeedbackView whenever the wiring's flows change,
 * decodes a downsampled screenshot thumbnail, and works out why Send is disabled. With no open
 * draft it calls onBack and shows nothing.
 */
package com.alvitec.app.ui

import android.graphics.BitmapFactory
import android.os.Build
import android.text.format.Formatter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.alvitec.app.Wiring
import com.alvitec.app.browser.SavedFile
import com.alvitec.app.browser.SavedFiles
import com.alvitec.app.ui.kit.LeadUi
import com.alvitec.app.ui.kit.LineState
import com.alvitec.app.ui.kit.RowUi
import com.alvitec.app.ui.kit.label
import com.alvitec.app.ui.screens.ApplyUi
import com.alvitec.app.ui.screens.DownloadsScreen
import com.alvitec.app.ui.screens.DownloadsState
import com.alvitec.app.ui.screens.FeedbackScreen
import com.alvitec.app.ui.screens.FeedbackState
import com.alvitec.app.ui.screens.ProcessLine
import com.alvitec.app.ui.screens.ShotUi
import com.alvitec.core.system.FeedbackView

// -- The DOWNLOADS panel: the app's own saved files --

@Composable
fun LiveDownloads() {
    val context = LocalContext.current
    // Built once and kept across recompositions, on the application context.
    val files = remember { SavedFiles(context.applicationContext) }
    var shown by remember { mutableStateOf<List<SavedFile>?>(null) }
    // A plain counter whose only job is to key the listing effect below; each increment starts a
    // fresh listing.
    var refresh by remember { mutableIntStateOf(0) }
    var line by remember { mutableStateOf<LineState?>(null) }
    // list again each time the screen resumes
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { refresh++ }
    // Runs on first composition and again whenever refresh changes, replacing the whole list.
    LaunchedEffect(refresh) { shown = files.list() }
    val loaded = shown ?: return // nothing to show until the first listing arrives
    // Lets the callbacks turn a row id back into its file; if two files share an id, the later one
    // wins.
    val index = loaded.associateBy { it.id }
    // The subtitle is the short file size, then the site when there is one, joined with " · ";
    // with a null site it is the size alone.
    val rows = loaded.map { f ->
        RowUi(
            id = f.id,
            lead = f.site?.let { LeadUi.Site(it) }
                ?: LeadUi.Icon(
                    when {
                        // Used only when the file has no site. MIME prefixes pick the icon, so
                        // "video/mp4" gives "movie"; PDF needs an exact match, and any other type
                        // falls back to "draft".
                        f.type.startsWith("image/") -> "image"
                        f.type.startsWith("video/") -> "movie"
                        f.type.startsWith("audio/") -> "music_note"
                        f.type == "application/pdf" -> "picture_as_pdf"
                        else -> "draft"
                    },
                ),
            title = f.name,
            sub = listOf(Formatter.formatShortFileSize(context, f.size), f.site)
                .filterNotNull().joinToString(" · "),
            when_ = f.at.label(),
        )
    }
    // Each callback returns early for an id no longer in the index. Delete always posts a note and
    // bumps refresh, so the list reloads whether or not the delete worked; onDismiss clears the
    // note.
    DownloadsScreen(
        state = DownloadsState(files = rows, line = line),
        onRow = { id ->
            val f = index[id] ?: return@DownloadsScreen
            files.open(f)
                .onFailure {
                    // Only a failed open sets a note, with fixed text when the error has no
                    // message; a successful open leaves any earlier note in place.
                    line = LineState(
                        ProcessLine.Note(it.message ?: "No app can open this file", action = null),
                        onBack = null,
                    )
                }
        },
        onShare = { id ->
            val f = index[id] ?: return@DownloadsScreen
            files.share(f)
        },
        onDelete = { id ->
            val f = index[id] ?: return@DownloadsScreen
            line = LineState(
                ProcessLine.Note(
                    if (files.delete(f)) "Deleted" else "Couldn't delete that file",
                    action = null,
                ),
                onBack = null,
            )
            refresh++
        },
        onDismiss = { line = null },
    )
}

// -- FEEDBACK: the full-panel form --

@Composable
fun LiveFeedback(wiring: Wiring, onBack: () -> Unit) {
    val screenCaptures = wiring.screenCaptures
    val drafts = wiring.feedbackDrafts
    // These collected flows serve mostly as change signals: their values act as remember keys,
    // while the view itself reads the drafts' flows through .value.
    val processState by wiring.processes.changes.collectAsStateWithLifecycle()
    val running by drafts.running.collectAsStateWithLifecycle()
    val asSaidSet by drafts.asSaid.collectAsStateWithLifecycle()
    val cacheRev by screenCaptures.lazyCacheControl.collectAsStateWithLifecycle()
    // An extra key whose increment forces the view to be built again.
    var returnTick by remember { mutableIntStateOf(0) }
    // the open draft, looked up again whenever the processes change
    val token = remember(processState) { drafts.current() }
    if (token == null) {
        // no open draft: step back instead of showing an empty form
        LaunchedEffect(Unit) { onBack() }
        return
    }
    // Reading .value inside remember is not observed by Compose, so the view refreshes only when
    // one of these keys changes. If the draft has no work, nothing is shown.
    val view = remember(token, processState, running, asSaidSet, cacheRev, returnTick) {
        drafts.work(token)?.let { work ->
            FeedbackView(
                text = work.text,
                place = work.place,
                offer = drafts.offer(work),
                changing = drafts.runs.value[token],
                asSaid = token in drafts.asSaidOn.value,
                sending = token in drafts.sendingNow.value,
            )
        }
    } ?: return
    val changing = view.changing
    val text = view.text
    val offer = view.offer
    // rebuild the view once a screenshot is offered
    LaunchedEffect(offer) {
        // Keyed on offer, so this fires each time the offer changes; a non-null offer bumps
        // returnTick and rebuilds the view once more.
        if (view.offer != null) returnTick++
    }
    // the offered shot, decoded at a reduced sample size (no smaller than 240 px high)
    val thumb = remember(offer, cacheRev) {
        run {
            if (offer == null) return@run null
            val file = when {
                // An attached shot comes from the file kept for this draft, otherwise from the
                // headers file; a missing file gives no thumbnail.
                offer.attached -> screenCaptures.keptOf(token)
                else -> screenCaptures.headers
            }.takeIf { it.exists() } ?: return@run null
            // A bounds-only decode reads the size without loading pixels; a height of zero or less
            // means the file could not be read as an image.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            if (bounds.outHeight <= 0) return@run null
            var sample = 1
            // Doubles the sample while halving again still leaves at least 240 px. For a 2000 px
            // height the sample goes 2, 4, 8 (2000/16 = 125 stops it), giving about 250 px; a 300
            // px image keeps sample 1.
            while (bounds.outHeight / (sample * 2) >= 240) sample *= 2
            val bmp = BitmapFactory.decodeFile(
                file.path,
                BitmapFactory.Options().apply { inSampleSize = sample },
            )
            // A failed full decode gives no thumbnail.
            bmp?.asImageBitmap()
        }
    }
    // The first matching reason wins: sending, then a text change in progress, then blank text.
    // Null enables Send.
    val disabled = when {
        view.sending -> "Sending…"
        changing != null -> "Wait until AlviTec has changed the text"
        text.isBlank() -> "Say or type the feedback first"
        else -> null
    }
    // Every callback passes the token captured in this composition, so it acts on the draft shown.
    FeedbackScreen(
        state = FeedbackState(
            text = text,
            sentWith = "Sent with AlviTec 0.1.38 · ${view.place} " +
                "· ${Build.MODEL}, Android ${Build.VERSION.RELEASE}",
            line = when {
                // A running change shows as a working line that cannot be stopped. Otherwise the
                // as-said note appears, and with neither, no line is shown.
                changing != null ->
                    ProcessLine.Working(
                        text = "Changing the text · \u201C${changing.words}\u201D",
                        stoppable = false,
                    )
                view.asSaid -> ProcessLine.Note(
                    text = "Couldn't reach AlviTec · your words went in as said",
                    action = null,
                )
                else -> null
            },
            shot = offer?.let { shot ->
                ShotUi(
                    title = "Screenshot from ${shot.at.label()}",
                    thumbnail = thumb,
                    attached = shot.attached,
                )
            },
            apply = ApplyUi(
                label = "Send",
                subtitle = if (offer?.attached == true) {
                    "Sends the text and the screenshot to AlviTec's developer"
                } else {
                    "Sends the text to AlviTec's developer"
                },
                icon = "send",
                disabled = disabled,
                enabled = disabled == null,
            ),
        ),
        onBack = onBack,
        onSaid = { transcript -> drafts.say(token, transcript) },
        onSend = { drafts.send(token) },
        onRetry = { drafts.retry(token) },
        onCancel = { drafts.cancel(token) },
    )
}
