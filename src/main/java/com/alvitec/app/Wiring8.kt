/*
 * Extension functions on Wiring that collect state flows and route each emission to a handler.
 * Each suspends for as long as its collection runs, so it ends only when the flow completes or the
 * calling coroutine is cancelled. The voice state and heard-text watchers of another shape stand
 * in Wiring8.2.kt; startSpeech runs the built ones. Speech model loading waits for a settled model
 * status first.
 */
package com.alvitec.app

import android.os.Looper
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import com.alvitec.app.voice.ModelStatus
import com.alvitec.core.voice.VoiceState
import kotlin.coroutines.resume
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

// react to every change in the vault.
internal suspend fun Wiring.watchVault() {
    vault.changes.collect(WiringCollector(5).also { it.wiring = this })
}

// keep the task notices in step with the unfinished tasks and the task sheet.
internal suspend fun Wiring.watchTaskNotices() {
    // Combine emits a pair only after both flows have emitted once, then again whenever either one
    // changes.
    combine(tasks.active, taskWork.sheet) { pending, sheet -> pending to sheet }
        .collect(taskNotices::update)
}

// take each answered need's notice away once, however it was answered.
internal suspend fun Wiring.closeAnsweredNeeds() {
    var closed = emptySet<String>()
    needs.answers.collect { answered ->
        (answered - closed).forEach(taskNotices::closeNeed)
        closed = answered
    }
}

// react to every change in the task list.
internal suspend fun Wiring.watchTasks() {
    taskWork.tasks.collect(WiringCollector(7).also { it.wiring = this })
}

// react to every change in connectivity.
internal suspend fun Wiring.watchConnectivity() {
    connectivity.online.collect(WiringCollector(8).also { it.wiring = this })
}

// keeps the voice state collected for as long as the scope runs.
internal suspend fun Wiring.keepVoiceStateCollected() {
    voice.state.collect { }
}

// wait until the speech model has settled and the main thread is idle, then want voice and load the
// model unless voice is resting.
internal suspend fun Wiring.loadSpeechModelThenVoice() {
    // Any other status is skipped, and first returns at the first Missing or Ready without
    // watching later changes.
    speechModel.status.first { it is ModelStatus.Missing || it is ModelStatus.Ready }
    mainIdle()
    voice.wanted = true
    // The wanted flag is set even while voice is resting, so resting skips only the model load.
    if (!voice.resting.value) voice.loadModel()
}

// reads the account's month now and on each refresh request; a credential that comes later (a
// sign-in) asks for a read, as the start does.
internal suspend fun Wiring.refreshSpend() = coroutineScope {
    launch { backend.credential.drop(1).filterNotNull().collect { spend.asks.tryEmit(Unit) } }
    spend.refresh()
}

// resumes once the main thread has nothing left to do.
internal suspend fun mainIdle() = suspendCancellableCoroutine { c ->
    Looper.getMainLooper().queue.addIdleHandler { c.resume(Unit); false }
}

// the speech side, started once per wiring by the first activity: the mute switch stored, voice
// states on the QA timeline, heard words handed on, and the model loaded once its status settles.
internal suspend fun Wiring.startSpeech() = coroutineScope {
    launch { voice.state.collect(WiringCollector(9).also { it.wiring = this@startSpeech }) }
    launch { voice.state.collect(StartedLogCollector) }
    launch { voice.heard.collect(WiringCollector(10).also { it.wiring = this@startSpeech }) }
    loadSpeechModelThenVoice()
}

// the long jobs the first activity starts: 5 restores the tasks and surfaces their needs, 6 keeps
// the task notices in step with the approvals and the task on screen, 7 schedules the daily
// release check, keeps the vault's index and the account's spend current and runs a memory pass.
internal suspend fun Wiring.startJobs(group: Int) = coroutineScope {
    when (group) {
        5 -> {
            WiringWork(this@startJobs, 0).invoke(this)
            watchTasks()
        }
        6 -> {
            // The task on screen quiets its own needs' notices.
            launch { taskWork.shown.collect(WiringCollector(0).also { it.target = taskNotices }) }
            launch { closeAnsweredNeeds() }
            watchTaskNotices()
        }
        else -> {
            // The release check runs once a day on any network, besides the check on each return.
            WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
                "update", ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<UpdateWorker>(1, TimeUnit.DAYS)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build(),
            )
            launch { watchVault() }
            // One memory pass per start; the mode and the pass's own backoff decide whether it sends.
            launch { preparation.run() }
            refreshSpend()
        }
    }
}

// each return to the front: pending feedback goes out, and the release check runs unless one ran
// in the last ten minutes.
internal suspend fun Wiring.runStart() {
    feedback.flush()
    UpdateWorker.checkAndNotify(this, true)
}
