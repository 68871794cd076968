/*
 * Two bodies of RootFunction4 (ids 2 and 3) that stand for other versions of jobs the app runs
 * elsewhere: reading the sheet's page previews, which PagePictures' shots hold, and a backup
 * export stamped with its time and file, which exportBackupZip runs for the settings. Nothing
 * creates these ids, and what they call (readLivePreviews, exportBackup, a clock, the Confirm and
 * Block haptics) stands in no file of the first commit, so this file stays out of the build.
 */
package com.alvitec.app.ui

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.alvitec.app.Wiring
import com.alvitec.app.voice.ModelStatus
import com.alvitec.core.browser.Tab
import com.alvitec.core.browser.TabState
import com.alvitec.core.navigation.At
import com.alvitec.core.navigation.Navigator
import com.alvitec.core.navigation.Screen
import com.alvitec.core.shell.Over
import com.alvitec.core.voice.PauseReason
import com.alvitec.core.voice.VoiceState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The body for [classId] 2 or 3, over RootFunction4's six slots. */
@Suppress("UNCHECKED_CAST")
internal fun rootFunction4Other(classId: Int, slot0: Any, slot1: Any, slot2: Any?, slot3: Any?, slot4: Any?, slot5: Any) {
  when (classId) {
    2 -> {
        val wiring = slot0 as Wiring
        val browser = slot1 as CoroutineScope
        val tabs = slot2 as Map<*, *>
        val context = slot3 as Context
        val onCloseBrowser = slot4 as (Any?) -> Unit
        var thumbnails by slot5 as MutableState<Any?>
        // Clears the old thumbnails before the read starts, so stale previews are gone while it
        // runs.
        thumbnails = null
        browser.launch {
            wiring.readLivePreviews(tabs, context, onCloseBrowser)
        }
    }
    3 -> {
        val wiring = slot0 as Wiring
        val backup = slot1 as CoroutineScope
        val onHaptic = slot2 as (Any?) -> Unit
        val pickBackup = slot3 as ManagedActivityResultLauncher<String, Boolean>
        var lastBackupTime by slot4 as MutableState<Any?>
        var lastBackupFile by slot5 as MutableState<Any?>
        backup.launch {
            val stamped = wiring.exportBackup(pickBackup)
            // A null result means the export failed: both last-backup fields keep their old values
            // and the block haptic plays.
            if (stamped != null) {
                // Keeps only the file name, so "exports/pr-1.zip" gives "pr-1.zip", and a path
                // with no slash stays whole.
                lastBackupFile = stamped.substringAfterLast('/')
                lastBackupTime = wiring.clock.nowMillis()
                onHaptic(Confirm)
            } else {
                onHaptic(Block)
            }
        }
    }
  }
}
