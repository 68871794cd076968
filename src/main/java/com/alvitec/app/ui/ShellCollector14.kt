/*
 * Turns each UiEvent into its effect on the activity, the browser, navigation or shell state, all
 * reached through lateinit fields that must be set before the first emit. Most events act directly
 * inside emit. Printing is launched on effectScope, so emit returns without waiting for it. Back
 * reports a completed back gesture to the activity's dispatcher.
 */
package com.alvitec.app.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.alvitec.app.Wiring
import com.alvitec.app.system.UiEvent
import com.alvitec.core.navigation.At
import com.alvitec.core.navigation.Navigator
import com.alvitec.core.navigation.Screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

/** Handles UI events that need the activity, the context or the shell's own state. */
class ShellCollector14 : FlowCollector<UiEvent> {
    lateinit var context: Context
    lateinit var activity: Activity
    lateinit var wiring: Wiring
    lateinit var scope: CoroutineScope
    lateinit var effectScope: CoroutineScope
    lateinit var snackbar: SnackbarHostState
    lateinit var find: MutableState<String?>
    lateinit var backup: MutableState<Boolean?>
    lateinit var navigator: Navigator
    lateinit var parts: ShellParts

    override suspend fun emit(event: UiEvent) {
        // Context and wiring are read once into locals, so every branch, including the launched
        // print job, uses the same instances.
        val context = this.context
        val wiring = this.wiring
        val browser = wiring.browser
        when (event) {
            is UiEvent.Say -> say(scope, snackbar, event.text)
            is UiEvent.Find -> {
                // Find and Zoom both bring the event's tab to the front; Find also stores the
                // query in find.
                browser.show(event.tab)
                find.value = event.query
            }

            is UiEvent.Backup -> backup.value = event.export
            is UiEvent.Zoom -> {
                browser.show(event.tab)
            }

            is UiEvent.Share -> context.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(
                        Intent.EXTRA_TEXT, event.tab.state.value.url),
                    null))
            is UiEvent.CopyLink -> {
                val current = event.tab.state.value
                // The link is copied as a raw URI clip labelled with the page title, both taken
                // from the tab's current state value.
                context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(
                    ClipData.newRawUri(current.title, Uri.parse(current.url))
                )
            }

            is UiEvent.Open -> when (event.place.ordinal) {
                // The place is mapped by ordinal: 0 opens the sheet's history, 1 goes to
                // Downloads, and any other ordinal throws.
                0 -> parts.sheet.history()
                1 -> navigator.go(At(Screen.Downloads, null))
                else -> throw NoWhenBranchMatchedException()
            }

            is UiEvent.Print -> effectScope.launch { printPage(wiring, event, context, scope, snackbar) }
            // If the activity is not a ComponentActivity, Back does nothing.
            UiEvent.Back -> (activity as? ComponentActivity)?.onBackPressedDispatcher?.onBackPressed()
            else -> throw NoWhenBranchMatchedException()
        }
    }
}
