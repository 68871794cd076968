/*
 * Library bodies that R8 merged into LivePageLambda: a pinnable-container read of a focus node
 * (kind 1), WorkManager's shared network callback and battery tracker removals and its cancel by id
 * (2 to 4), and SQLDelight's Android driver reaching its open helper and compiling a statement (5, 6).
 * They reach members the libraries keep internal, so this file stays out of the build; the libraries
 * do this work themselves.
 */
package com.alvitec.app.ui

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.runtime.State
import androidx.compose.ui.layout.LocalPinnableContainer
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.viewinterop.FocusTargetInteropNode
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.work.Logger
import androidx.work.impl.Schedulers
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.SharedNetworkCallback
import androidx.work.impl.constraints.TAG as ConstraintsTag
import androidx.work.impl.constraints.controllers.BatteryNotLowController
import androidx.work.impl.constraints.trackers.TAG as TrackerTag
import androidx.work.impl.utils.cancel
import app.cash.sqldelight.driver.android.AndroidPreparedStatement
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import java.util.UUID
import kotlin.jvm.internal.Ref

/** Runs library kind [classId] of LivePageLambda over its captured [first] and [second]. */
@Suppress("UNCHECKED_CAST")
internal fun livePageLambdaLibrary(classId: Int, first: Any?, second: Any?): Any? = when (classId) {
        1 -> {
            val node = second as FocusTargetInteropNode
            (first as Ref.ObjectRef<Any?>).element = node.currentValueOf(LocalPinnableContainer)
            Unit
        }
        2 -> {
            val onConstraintState = first
            val manager = second as ConnectivityManager
            // Removal and the emptiness check share one lock, so a request registered concurrently
            // cannot slip in between them and be left without a callback.
            synchronized(SharedNetworkCallback.requestsLock) {
                val requests = SharedNetworkCallback.requests
                (requests as MutableMap<Any?, Any?>).remove(onConstraintState)
                // The shared callback is dropped once the last request is gone.
                if (requests.isEmpty()) {
                    Logger.get().debug(ConstraintsTag, "NetworkRequestConstraintController unregister shared callback")
                    manager.unregisterNetworkCallback(SharedNetworkCallback)
                    // Clearing the cached network state means the next registration starts from
                    // nothing instead of reusing values from before the unregister.
                    SharedNetworkCallback.isBlocked = null
                    SharedNetworkCallback.cachedCapabilities = null
                    SharedNetworkCallback.capabilitiesInitialized = false
                }
            }
            Unit
        }
        3 -> {
            val controller = first as BatteryNotLowController
            val listener = second
            val tracker = controller.tracker
            synchronized(tracker.lock) {
                // The receiver is unregistered only when this call really removed the listener and
                // the set is now empty, so removing an unknown or already-removed listener never
                // unregisters twice.
                if ((tracker.listeners as MutableSet<Any?>).remove(listener) && tracker.listeners.isEmpty()) {
                    Logger.get().debug(TrackerTag, tracker.javaClass.simpleName + ": unregistering receiver")
                    tracker.appContext.unregisterReceiver(tracker.broadcastReceiver)
                }
            }
            Unit
        }
        4 -> {
            val workManager = first as WorkManagerImpl
            val workId = second as UUID
            val workDatabase = workManager.mWorkDatabase
            // The cancel runs inside one database transaction, and scheduling happens only
            // afterwards, so the schedulers read the committed cancelled state.
            workDatabase.runInTransaction { cancel(workManager, workId.toString()) }
            Schedulers.schedule(workManager.mConfiguration, workDatabase, workManager.mSchedulers)
            Unit
        }
        5 -> {
            val driver = first as AndroidSqliteDriver
            val database = second as SupportSQLiteDatabase
            // Prefers the open helper's writable database; only when the driver has no helper does
            // it fall back to the database it was given.
            driver.openHelper?.writableDatabase ?: database
        }
        6 -> {
            val driver = first as AndroidSqliteDriver
            val sql = second as String
            // A new statement is compiled from the sql on every invoke, so nothing is cached
            // between calls.
            AndroidPreparedStatement(driver.database.compileStatement(sql))
        }
}
