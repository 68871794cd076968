/*
 * Handles the notification actions built by TaskNotices. It stops a task, or hands a need's done,
 * choice or typed code to the needs handler. Typed codes are answered on the shared coroutine
 * scope while the broadcast is kept alive.
 */
package com.alvitec.app.agents

import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.alvitec.app.wiring
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive

class TaskReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val wiring = context.wiring
        val needs = wiring.needs
        // Every action needs the id extra; without it the broadcast is ignored.
        val id = intent.getStringExtra("id") ?: return
        when (intent.action) {
            TASK_STOP -> {
                // Stops the task in both the task runner and the writer.
                wiring.tasks.stop(id, false)
                wiring.written.writer.stop(id)
            }
            NEED_DONE -> needs.done(id)
            // A choice without an option extra is dropped.
            NEED_CHOOSE -> needs.choose(id, intent.getStringExtra("option") ?: return)
            NEED_REPLY -> {
                val value = RemoteInput.getResultsFromIntent(intent)?.getCharSequence("code")?.toString() ?: return
                // Marked before answering, so the closeNeed that follows shows "Code entered"
                // instead of simply cancelling.
                wiring.taskNotices.replied += id
                // goAsync keeps the broadcast alive past onReceive until finish is called.
                val pending = goAsync()
                wiring.scope.launch {
                    // runCatching ensures finish still runs when answer throws.
                    runCatching { needs.answer(id, JsonPrimitive(value)) }
                    pending.finish()
                }
            }
            else -> Unit
        }
    }

    companion object {
        const val TASK_STOP = "com.alvitec.action.TASK_STOP"
        const val SHOW_TASK = "com.alvitec.action.SHOW_TASK"
        const val NEED_REPLY = "com.alvitec.action.NEED_REPLY"
        const val NEED_DONE = "com.alvitec.action.NEED_DONE"
        const val NEED_CHOOSE = "com.alvitec.action.NEED_CHOOSE"
    }
}
