/*
 * Builds the bottom sheet that shows one agent task's state and lets the user approve it, answer
 * it, cancel it, retry it or close it. It also holds a dialog for keeping or dropping a saved
 * wish, and helpers that leave a shield-blocked page, word autofill results, and read or write
 * text-only zip backups. TaskSheet collects the task board, task changes and pending sign-in
 * questions, folds them into one TaskView, and hands that view to a gate composable chosen by its
 * kind. Gates launch engine calls in the sheet's remembered coroutine scope, which Compose cancels
 * when the sheet leaves composition.
 */
package com.alvitec.app.ui

import android.app.KeyguardManager
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.alvitec.app.Wiring
import com.alvitec.app.ui.kit.KitSheet
import com.alvitec.app.ui.kit.LineState
import com.alvitec.app.ui.kit.PrDialog
import com.alvitec.core.agents.TaskRun
import com.alvitec.core.agents.TaskState
import com.alvitec.core.agents.TaskView
import com.alvitec.core.agents.Tasks
import com.alvitec.core.browser.Tab
import com.alvitec.core.security.Shield
import com.alvitec.core.translate.Wishes
import com.alvitec.core.vault.FillResult
import com.alvitec.core.vault.Slot
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@Composable
fun TaskSheet(wiring: Wiring, id: String, onClose: () -> Unit) {
    val taskWork = wiring.taskWork
    val board by taskWork.tasks.collectAsStateWithLifecycle()
    val taskLines by wiring.tasks.changes.collectAsStateWithLifecycle()
    val pending by wiring.signInApprovals.questions.collectAsStateWithLifecycle()
    // The three collected values are only remember keys, so any change to the board, task lines or
    // pending questions rebuilds the view from the engine. None of their contents is read inside.
    val view: TaskView? = remember(id, board, taskLines, pending) {
        val engine = taskWork.engine
        val state = engine.state(id)
        val active = engine.active
        // A task the engine no longer knows yields a null view, which closes the sheet below.
        if (state == null) return@remember null
        val title = engine.title(id)
        val approval = taskWork.approval(id)
        // Precedence is fixed: a pending approval hides an open need, and either one hides the
        // run-state views built further down.
        if (approval != null) return@remember TaskView.Approve(id, title, approval)
        val need = taskWork.needs.open(id)
        if (need != null) return@remember TaskView.Needs(id, title, need)
        // The latest stored run of this task, if any.
        val run = listOf(id)
            .mapNotNull { engine.q.task(it).executeAsOneOrNull() }
            .maxByOrNull { it.updated }
            ?.let { task ->
                TaskRun(
                    task.id, task.title, TaskState.entries.first { it.key == task.state },
                    task.summary, Tasks.steps(task.steps), task.run_started, task.updated,
                )
            }
        // Ordinal 0 waits, 1 works; the rest have ended.
        when (state.ordinal) {
            // The live status line from the engine's active list is preferred, with "Working" when
            // the task is not listed.
            0 -> TaskView.Waiting(id, title, active.value.firstOrNull { it.id == id }?.line ?: "Working")
            1 -> {
                // The status note is preferred over its line. With no stored run, the start time
                // falls back to 0 and the step list is empty.
                val status = active.value.firstOrNull { it.id == id }
                TaskView.Working(
                    id, title, status?.note ?: status?.line ?: "Working",
                    run?.since ?: 0L, run?.steps ?: emptyList(),
                )
            }
            else -> {
                // Strips a leading "Stopped:" from the stored summary. For example, "Stopped:
                // network down" becomes "network down", and a bare "Stopped" or a blank summary
                // becomes null.
                val note = run?.summary?.trim()?.removePrefix("Stopped:")?.trim()
                    ?.takeIf { it.isNotEmpty() && it != "Stopped" }
                val summary = when (state.ordinal) {
                    2 -> note ?: "Done"
                    // With the note "network down", ordinal 5 reads "Stopped · network down".
                    // Without a note it reads just "Stopped".
                    5 -> if (note != null) "Stopped \u00b7 $note" else "Stopped"
                    else -> note ?: "Couldn't finish"
                }
                // Retry is offered for every ended state except Done.
                TaskView.Ended(id, title, state, summary, state != TaskState.Done)
            }
        }
    }
    if (view == null) {
        // Keyed on id, so onClose fires once per missing task rather than on every recomposition,
        // and nothing else is drawn.
        LaunchedEffect(id) { onClose() }
        return
    }
    val close = onClose
    val resolving = rememberCoroutineScope()
    DisposableEffect(id) {
        onDispose { }
    }
    val go = close
    val copy: @Composable ColumnScope.() -> Unit = {
        val tokens = LocalTokens.current
        val fonts = LocalFonts.current
        when (view) {
            is TaskView.Approve -> approveGate(view, wiring, resolving, close, fonts, tokens)
            is TaskView.Needs -> needsGate(view, wiring, resolving, close, go, fonts, tokens)
            is TaskView.Waiting -> { Text(view.line, color = tokens.ink, style = MuTyp.font(fonts.voice)); Spacer(Modifier.height(24.dp)); MuGhost("Close", close) }
            is TaskView.Working -> workingGate(view, wiring, resolving, close, tokens, fonts)
            is TaskView.Ended -> endedGate(view, wiring, resolving, close, tokens, fonts)
        }
    }
    KitSheet(onDismiss = close, content = copy)
}

@Composable
private fun ColumnScope.workingGate(view: TaskView.Working, wiring: Wiring, resolving: kotlinx.coroutines.CoroutineScope, onClose: () -> Unit, tokens: Tokens, fonts: Fonts) {
    // Emits the whole seconds since the run started, once a second. A start 90 000 ms ago shows
    // 90. Keyed on the task id, so the ticker restarts only for a different task, and
    // lifecycle-aware collection pauses it while the screen is not started.
    val elapsed by remember(view.id) { flow { while (true) { emit((System.currentTimeMillis() - view.since) / 1000); kotlinx.coroutines.delay(1000) } } }.collectAsStateWithLifecycle(initialValue = 0L)
    val working = view.id
    val done = steps(view.steps)
    Text(
        view.doing, color = tokens.ink,
        style = MuTyp.font(fonts.voice).copy(fontSize = 16.sp, lineHeight = 23.sp),
    )
    Spacer(Modifier.height(8.dp))
    if (done.isNotEmpty()) {
        TaskSteps(done, tokens, fonts, Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
    }
    Row(
        Modifier
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            MuSpinner(tone = tokens.oldGold, size = 12.dp, modifier = Modifier.padding(end = 6.dp))
            Text("Running · ${engineFuge(elapsed.toInt())}", color = tokens.ink2, fontSize = 11.sp)
        }
        Row {
            // The sheet closes inside the coroutine, only after cancel returns. Minimise closes at
            // once and does not call the engine.
            MuGhost("Cancel") { resolving.launch { wiring.taskWork.engine.cancel(working); onClose() } }
            Spacer(Modifier.width(4.dp))
            MuGhost("Minimise", onClose)
        }
    }
}

@Composable
private fun ColumnScope.endedGate(view: TaskView.Ended, wiring: Wiring, resolving: kotlinx.coroutines.CoroutineScope, onClose: () -> Unit, tokens: Tokens, fonts: Fonts) {
    val stopping = view.id
    MuQuiet(
        "${view.title} · " + view.state.status, tokens, fonts,
    )
    Spacer(Modifier.height(8.dp))
    MuVerdict(view.summary, view.state == TaskState.Stopped, tokens, fonts)
    Spacer(Modifier.height(20.dp))
    Row(Modifier.fillMaxWidth()) {
        if (view.retry) {
            MuButton("Try again", {
                resolving.launch { wiring.taskWork.engine.retry(stopping); onClose() }
            }, Modifier.weight(1f))
            Spacer(Modifier.width(7.dp))
        }
        MuButton("Done", onClose, Modifier.weight(1f))
    }
}

@Composable
private fun ColumnScope.approveGate(
    task: TaskView.Approve, wiring: Wiring, resolving: kotlinx.coroutines.CoroutineScope,
    onClose: () -> Unit, fonts: Fonts, tokens: Tokens,
) {
    val gated = task.id
    val held = task.approval
    Text(
        held.title, color = tokens.ink,
        style = MuTyp.font(fonts.jot).copy(fontSize = 17.sp, lineHeight = 23.sp),
    )
    // Three queued quotes show "3 items queued". With no quotes, the approval's own description is
    // shown instead.
    val anchor = if (held.quotes.isNotEmpty()) "${held.quotes.size} items queued" else held.describe
    Text(anchor, color = tokens.ink2, fontSize = 12.sp)
    Spacer(Modifier.height(18.dp))
    Row {
        MuButton("Approve", {
            // The annotation runs in the background, while onAllow and onClose run immediately.
            // The note may therefore be written after the sheet has already closed. Hold off
            // follows the same order with "On hold" and onDeny.
            resolving.launch { wiring.taskWork.engine.annotate(gated, "Approved") }
            held.onAllow()
            onClose()
        }, Modifier.weight(1f))
        Spacer(Modifier.width(7.dp))
        MuGhost("Hold off", {
            resolving.launch { wiring.taskWork.engine.annotate(gated, "On hold") }
            held.onDeny()
            onClose()
        })
    }
}

@Composable
private fun ColumnScope.needsGate(view: TaskView.Needs, wiring: Wiring, resolving: kotlinx.coroutines.CoroutineScope, onClose: () -> Unit, go: () -> Unit, fonts: Fonts, tokens: Tokens) {
    val gated = view.id
    val held = view.need
    Text(
        held.ask, color = tokens.ink,
        style = MuTyp.font(fonts.jot).copy(fontSize = 17.sp, lineHeight = 23.sp),
    )
    Spacer(Modifier.height(18.dp))
    MuButton("Give answers", {
        // The approval is looked up again when the coroutine runs and is skipped if it is gone by
        // then. go() does not wait for it.
        resolving.launch { wiring.taskWork.approval(gated)?.onAllow() }
        go()
    })
}

@Composable
fun WishDialog(wiring: Wiring, id: Long, onDismiss: () -> Unit) {
    // The wish is read from the store once per id. A missing row or an unparsable one dismisses
    // the dialog once and draws nothing.
    val wish = remember(id) {
        wiring.wishes.q.get(id).executeAsOneOrNull()?.let { Wishes.wish(it) }
    }
    if (wish == null) {
        LaunchedEffect(id) { onDismiss() }
        return
    }
    // Drop deletes the wish before dismissing, while Keep only dismisses.
    val drop = remember(wiring, id) {
        {
            wiring.wishes.delete(id)
            onDismiss()
        }
    }
    PrDialog(wish.title, onDismiss, "Keep", onDismiss, "Drop", drop, wish.does.icon) {
        WishPreview(wish)
    }
}

// Backs out of a page the shield blocked, else steps back, else returns to the opener or closes.
private fun leave(tab: Tab, wiring: Wiring, onClose: () -> Unit) {
    val env = tab.env
    val current = tab.current
    // Only a Failed shield changes anything. With no failure, stepped stays true and the function
    // returns without navigating or closing.
    val failed = current.value.shield as? Shield.Failed
    var stepped = true
    if (failed != null) {
        val live = env.live(tab)
        // A Safe Browsing block is declined, and the shield is reset to the site's initial state,
        // or to None when the URL has no site. Because stepped stays true, the tab is neither
        // stepped nor closed.
        if (failed.safeBrowsing) {
            live.answerSafeBrowsing(false)
            current.update { state ->
                val site = env.site(state.url)
                state.copy(shield = if (site != null) env.security.initial(site) else Shield.None)
            }
        } else {
            stepped = live.step(-1)
        }
    }
    // The opener is tried only when stepping back failed, and the tab closes only when that also
    // fails.
    if (!stepped && !wiring.browser.backToOpener(tab)) {
        onClose()
    }
}

private fun filledWhat(slots: Set<Slot>): String {
    // Slots outside the listed ordinals add nothing, and distinct keeps each kind at its first
    // position in the set's order.
    val kinds = slots.mapNotNull { slot ->
        when (slot.ordinal) {
            0, 1 -> "email"
            11, 12, 13 -> "name"
            14 -> "phone"
            in 15..20 -> "address"
            else -> null
        }
    }.distinct()
    // Email, name and phone give "the email, name and phone". A single kind gives, for example,
    // "the address", and no known kind gives "the fields".
    return when (kinds.size) {
        0 -> "the fields"
        1 -> "the " + kinds[0]
        else -> "the " + kinds.dropLast(1).joinToString(", ") + " and " + kinds.last()
    }
}

private fun report(wiring: Wiring, line: MutableState<LineState?>, result: FillResult) {
    if (result !is FillResult.Refused) return
    val reason = result.reason
    // Only Refused results touch the line, so other results leave the current message in place. A
    // locked vault clears the line when the device has a secure lock screen and asks for one
    // otherwise. Any other reason is shown as an error.
    line.value = if (reason != "The vault is locked.") {
        LineState(reason, "error")
    } else if (!wiring.vault.keys.context.getSystemService(KeyguardManager::class.java).isDeviceSecure) {
        LineState("Passwords need a screen lock", "error")
    } else {
        null
    }
}

/**
 * Keys keep the archive's entry order, and directory entries are skipped. ZipInputStream.use also
 * closes the stream passed in.
 */
internal fun unzip(stream: InputStream): LinkedHashMap<String, String> {
    val files = LinkedHashMap<String, String>()
    ZipInputStream(stream).use { zip ->
        var total = 0L
        while (true) {
            val entry = zip.nextEntry ?: break
            if (!entry.isDirectory) {
                // The entry is read fully into memory before the running total is checked.
                val bytes = zip.readBytes()
                total += bytes.size
                // Refuse backups that unpack to more than 512 MiB.
                if (total > 536_870_912L) {
                    throw IllegalStateException("backup too large")
                }
                // Bytes are decoded as UTF-8. If a name repeats, the later content replaces the
                // earlier but keeps the first entry's position in the map.
                files[entry.name] = bytes.decodeToString()
            }
        }
    }
    return files
}

internal fun zip(files: Map<String, String>, stream: OutputStream) {
    // Entries are written in the map's iteration order as UTF-8 text. Closing the zip finishes the
    // archive and also closes the caller's stream.
    ZipOutputStream(stream).use { zip ->
        for ((name, text) in files) {
            zip.putNextEntry(ZipEntry(name))
            zip.write(text.encodeToByteArray())
            zip.closeEntry()
        }
    }
}
