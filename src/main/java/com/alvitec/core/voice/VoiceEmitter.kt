/*
 * Collects a flow by handing each value to the action chosen by kind, with target and value cast
 * to the types that kind expects. Each kind stands alone: kind 0 feeds the media flow into a
 * Voice, and the rest drive interface, settings, task and saving actions on their targets. A wrong
 * target or value type fails with a ClassCastException. The last kind keeps one value and stops
 * the flow.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.alvitec.core.voice

import androidx.activity.compose.ManagedActivityResultLauncher
import com.alvitec.app.Wiring
import com.alvitec.app.ui.PagePictures
import com.alvitec.core.agents.Tasks
import com.alvitec.core.browser.Submission
import com.alvitec.core.browser.Tab
import com.alvitec.core.custom.Writer
import com.alvitec.core.modes.Activity
import com.alvitec.core.modes.Mode
import com.alvitec.core.modes.allows
import com.alvitec.core.request.Doc
import com.alvitec.core.request.Lead
import com.alvitec.core.system.SettingId
import com.alvitec.core.vault.Saving
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.AbortFlowException
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/** Flow collectors, picked by kind, each acting on its target. */
internal class VoiceEmitter(private val kind: Int, private val target: Any) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) { when (kind) {
        0 -> {
            // Once playback stops, silent is cleared as well, so the ear can listen again.
            val playing = value as Boolean
            // Silence is only kept while something else is playing.
            (target as Voice).set { it.copy(media = playing, silent = if (playing) it.silent else false) }
        }
        // Null values are skipped.
        4 -> (value as Float?)?.let { (target as (Float) -> Unit).invoke(it) }
        5 -> {
            val (activity, developer) = value as Pair<Map<SettingId, String?>, Boolean>
            (target as Wiring).index.replace("setting", SettingId.entries.map { setting ->
                val section = activity[setting]
                Doc(
                    setting.name, setting.title,
                    if (setting.place) "" else if (!section.isNullOrBlank()) "Settings · $section" else "Settings",
                    Lead.Icon(setting.icon), setting.words,
                )
            }.filter { developer || it.ref != "Developer" })
        }
        // Ignores the value and asks only for coarse location.
        6 -> (target as ManagedActivityResultLauncher<String, *>).launch(android.Manifest.permission.ACCESS_COARSE_LOCATION)
        7 -> (target as PagePictures).arm()
        8 -> {
            // Checks every queued task against the mode. Example: a task with zero turns under a
            // mode that forbids TaskStart is not launched.
            val tasks = target as Tasks
            val mode = value as Mode
            for (task in tasks.q.tasksIn(listOf("queued")).executeAsList()) {
                // A task that has taken turns continues; one that has not starts.
                val started = task.turns > 0L
                if (started && mode.allows(Activity.TaskTurn, false)) tasks.launch(task, true)
                if (!started && mode.allows(Activity.TaskStart, false)) tasks.launch(task, false)
            }
        }
        9 -> (target as Writer).refresh()
        // Private tabs and pages with no site are ignored. A username sent without a password is
        // remembered for this tab and site, with its time. A later submission with passwords takes
        // that username back if it is younger than REMEMBER, and then saves.
        10 -> { val (tab, submission) = value as Pair<Tab, Submission>; with(target as Saving) {
            if (!tab.private) {
                val site = siteOf.site(submission.url)
                if (site != null) {
                    for (password in submission.passwords) filled.add(password)
                    if (submission.passwords.isEmpty()) {
                        // A username alone is remembered for the password page that follows.
                        val username = submission.username?.takeUnless { it.isBlank() }
                        if (username != null) usernames[tab.id to site] = username to now()
                    } else {
                        val username = usernames.remove(tab.id to site)
                            ?.takeIf { now() - it.second < Saving.REMEMBER.inWholeMilliseconds }
                            ?.first
                        // Read here, before the launch, so save gets what tab.documents returned
                        // when the form was submitted.
                        val documents = tab.documents
                        scope.launch { save(tab, documents, submission, site, username) }
                    }
                }
            }
        } }
        else -> { (target as Ref.ObjectRef<Any?>).element = value; throw AbortFlowException(this) }
    } }
}
