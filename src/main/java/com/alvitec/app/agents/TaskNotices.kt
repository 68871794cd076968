/*
 * Builds the status-bar notifications for running tasks and for needs that ask the user something,
 * and keeps a foreground service and wake lock matched to whether any task is running. Needs are
 * posted by post and removed by closeNeed under the tag "need", keyed by the need id's hash. Task
 * notifications are posted untagged by update, keyed by the task id's hash. Every notification
 * action goes to TaskReceiver through a broadcast PendingIntent built by receiver. TaskReceiver
 * adds ids to replied, and closeNeed reads them to decide how a need's notification ends.
 */
package com.alvitec.app.agents

import android.Manifest
import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.PowerManager
import android.util.Log
import com.alvitec.app.MainActivity
import com.alvitec.app.AlviTecApp
import com.alvitec.browser.R
import com.alvitec.core.agents.Need
import com.alvitec.core.agents.Reply
import com.alvitec.core.agents.TaskHost
import com.alvitec.core.agents.TaskState
import com.alvitec.core.agents.TaskStatus
import com.alvitec.core.custom.CustomPage

class TaskNotices(private val context: AlviTecApp) : TaskHost {
    private val manager = context.getSystemService(NotificationManager::class.java)!!
    /**
     * The lock is not reference counted, so one release in update drops it however many times it
     * was acquired.
     */
    internal val wake = context.getSystemService(PowerManager::class.java)!!
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlviTec:task")
        .apply { setReferenceCounted(false) }
    private var tasks = emptyList<TaskStatus>()
    /**
     * Holds the task notifications posted by the last update, so the next update can cancel the
     * ones that are gone.
     */
    @JvmField internal var shown = emptyList<TaskStatus>()
    internal val held = LinkedHashMap<String, TaskStatus>()
    @JvmField var service: TaskService? = null
    /**
     * Set while a startForegroundService request is pending, so repeated updates before the
     * service attaches do not start it again.
     */
    @JvmField internal var serviceAsked = false
    private var batteryAsked = false
    var askPermission: () -> Unit = {}

    private val open = LinkedHashMap<String, Need>()
    internal val quiet = LinkedHashMap<String, Need>()
    /** The task whose sheet is on screen; its needs wait in quiet instead of notifying. */
    var looking: String? = null
    /**
     * Holds ids of needs answered through the inline reply; TaskReceiver adds them and closeNeed
     * consumes them.
     */
    val replied = LinkedHashSet<String>()

    init {
        // Running work is low importance, so its frequent updates stay silent, while needs use
        // high importance so they alert.
        manager.createNotificationChannel(NotificationChannel("work", "Running work", NotificationManager.IMPORTANCE_LOW))
        manager.createNotificationChannel(NotificationChannel("needs", "Needs", NotificationManager.IMPORTANCE_HIGH))
        manager.createNotificationChannel(NotificationChannel("ready", "Ready", NotificationManager.IMPORTANCE_DEFAULT))
    }

    fun allowed(): Boolean =
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /**
     * Tells that the written page [page] is ready, when notices are allowed: its title and
     * overview, "Answer ready" on the lock screen, and a tap shows it. A second notice for the same
     * page replaces the first.
     */
    fun ready(page: CustomPage) {
        if (!allowed()) return
        // The page id goes into both the data URI and the page extra. Intent matching compares
        // data, so each page gets its own PendingIntent though the request code is always 0.
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).setAction("com.alvitec.SHOW_ANSWER")
                .setData(Uri.parse("alvitec-answer://" + page.id)).putExtra("page", page.id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        manager.notify(
            "done",
            page.id.hashCode(),
            Notification.Builder(context, "ready").setSmallIcon(R.drawable.alvitec_mark)
                .setContentTitle(page.title).setContentText(page.overview)
                .setStyle(Notification.BigTextStyle().bigText(page.overview)).setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(public("Answer ready")).setContentIntent(open)
                .setAutoCancel(true).build(),
        )
    }

    fun post(need: Need) {
        // Without notification permission nothing is posted.
        if (!allowed()) return
        // The user is looking at this task's sheet: the need waits until they look away. A need
        // already told is not told again.
        synchronized(this) {
            if (need.id in open) return
            if (need.task == looking) {
                quiet[need.id] = need
                return
            }
        }
        val body =
            Notification.Builder(context, "needs")
                .setSmallIcon(R.drawable.alvitec_mark)
                .setContentTitle(need.title)
                .setContentText(need.question)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(public(need.question))
                .setOnlyAlertOnce(true)
                .setContentIntent(showTask(need.task))
        when (need.reply) {
            Reply.Free, Reply.Code ->
                body.addAction(
                    Notification.Action.Builder(null, "Code", receiver(TaskReceiver.NEED_REPLY, need.id, mutable = true))
                        .addRemoteInput(RemoteInput.Builder("code").setLabel("Code").build())
                        .build()
                )
            // The option's index becomes the request part of the data URI, so options ["A", "B"]
            // get distinct PendingIntents ending in /0 and /1.
            Reply.Choice -> need.options.forEachIndexed { index, option ->
                body.addAction(
                    Notification.Action.Builder(null, option, receiver(TaskReceiver.NEED_CHOOSE, need.id, option, index))
                        .build()
                )
            }
            Reply.Done ->
                body.addAction(Notification.Action.Builder(null, "Done", receiver(TaskReceiver.NEED_DONE, need.id)).build())
        }
        manager.notify("need", need.id.hashCode(), body.build())
        synchronized(this) { open[need.id] = need }
    }

    @Synchronized
    fun closeNeed(id: String) {
        quiet.remove(id)
        val title = open.remove(id)?.title
        // An inline reply leaves a short "Code entered" notice under the same tag and id in place
        // of the question.
        if (replied.remove(id)) {
            val done =
                Notification.Builder(context, "needs")
                    .setSmallIcon(R.drawable.alvitec_mark)
                    .setContentTitle(title ?: "AlviTec")
                    .setContentText("Code entered")
                    .setOnlyAlertOnce(true)
                    .setTimeoutAfter(3000)
                    .build()
            manager.notify("need", id.hashCode(), done)
            return
        }
        manager.cancel("need", id.hashCode())
    }

    fun foreground(service: TaskService) {
        // The first running task in shown becomes the foreground notification. Its id hash matches
        // the one update posts, so one notification serves both.
        val task = shown.firstOrNull { it.state == TaskState.Running } ?: return
        service.startForeground(task.id.hashCode(), running(task), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    }

    /** Takes the engine's unfinished tasks, as the wiring pairs them with the open task sheet. */
    internal fun update(state: Pair<List<TaskStatus>, String?>) {
        synchronized(this) {
            // The needs of a task that ended, one that was unfinished and is no longer, go with it.
            val ended = tasks.map { it.id } - state.first.map { it.id }.toSet()
            tasks = state.first
            (open.values + quiet.values).filter { it.task in ended }.forEach { closeNeed(it.id) }
            update()
        }
    }

    fun update() {
        val next = tasks + held.values
        // Example: shown [a, b] and next [b, c] give removed [a], so only a's notification is
        // cancelled.
        val removed = shown.map { it.id } - next.map { it.id }.toSet()
        removed.forEach { manager.cancel(it.hashCode()) }
        shown = next
        val running = next.any { it.state == TaskState.Running }
        if (!running) {
            if (wake.isHeld) wake.release()
            // Resetting this lets a later running task start the service again.
            serviceAsked = false
            val current = service
            if (current != null) {
                current.stopForeground(Service.STOP_FOREGROUND_REMOVE)
                current.stopSelf()
            }
            service = null
        } else if (service == null && !serviceAsked) {
            serviceAsked = true
            try {
                context.startForegroundService(Intent(context, TaskService::class.java))
            } catch (error: ForegroundServiceStartNotAllowedException) {
                // Cleared on failure, so the next update tries to start the service again.
                serviceAsked = false
                Log.w("AlviTecTasks", "foreground service not allowed now")
            }
        }
        val current = service
        if (current != null) foreground(current)
        // Service and wake lock handling runs before this check, so it still happens without
        // notification permission.
        if (!allowed()) return
        // Every task in next is reposted, finished ones included, each under its id hash.
        next.forEach { manager.notify(it.id.hashCode(), running(it)) }
    }

    private fun running(task: TaskStatus): Notification {
        val line = task.line
        return Notification.Builder(context, "work")
            .setSmallIcon(R.drawable.alvitec_mark)
            .setContentTitle(task.title)
            .setContentText(line)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(public(if (task.line.startsWith("Working on")) "Working" else task.line))
            .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(showTask(task.id))
            .addAction(Notification.Action.Builder(null, "Stop", receiver(TaskReceiver.TASK_STOP, task.id)).build())
            .build()
    }

    private fun public(line: String): Notification =
        Notification.Builder(context, "work")
            .setSmallIcon(R.drawable.alvitec_mark)
            .setContentTitle("AlviTec")
            .setContentText(line)
            .build()

    /**
     * All tasks share request code 0. The per-task data URI keeps their PendingIntents apart, so
     * FLAG_UPDATE_CURRENT only rewrites the extras of the same task.
     */
    private fun showTask(id: String): PendingIntent =
        PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java)
                .setAction(TaskReceiver.SHOW_TASK)
                .setData(Uri.parse("alvitec-task://$id"))
                .putExtra("task", id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    // The data URI keeps each action's PendingIntent distinct.
    private fun receiver(action: String, id: String, option: String? = null, request: Int = 0, mutable: Boolean = false): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, TaskReceiver::class.java)
                .setAction(action)
                .setData(Uri.parse("alvitec-task://$action/$id/$request"))
                .putExtra("id", id)
                .putExtra("option", option),
            (if (mutable) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE) or PendingIntent.FLAG_UPDATE_CURRENT,
        )
}
