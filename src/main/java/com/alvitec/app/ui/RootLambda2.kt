/*
 * Runs one of several parameterless actions chosen by classId, using up to three values stored in
 * first, second and third. Those fields must be set before invoke, because each branch casts them
 * to the types it needs, and a wrong or missing value fails at call time. The actions cover the
 * microphone permission prompt, publishing the current work place, tab switching, task approval,
 * menu dismissal, follow-up questions, filtering, site linking, fill choices and certificate chain
 * cleaning.
 */
package com.alvitec.app.ui

import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.alvitec.app.Wiring
import com.alvitec.app.ui.kit.RowUi
import com.alvitec.app.ui.screens.AnswerActions
import com.alvitec.app.ui.screens.LanguageUi
import com.alvitec.app.ui.screens.PasswordsState
import com.alvitec.core.agents.TaskView
import com.alvitec.core.agents.TaskWork
import com.alvitec.core.navigation.At
import com.alvitec.core.navigation.Navigator
import com.alvitec.core.navigation.Screen
import com.alvitec.core.request.AnswerSheet
import com.alvitec.core.request.Shown
import com.alvitec.core.shell.Place
import com.alvitec.core.vault.AppLogins
import com.alvitec.core.vault.FillChoice
import com.alvitec.core.vault.FillChoices
import com.alvitec.core.vault.ItemMeta
import com.alvitec.core.vault.Kind
import com.alvitec.core.vault.Slot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.Address
import okhttp3.CertificatePinner
import okhttp3.Handshake

class RootLambda2(val classId: Int) : () -> Any? {
    var first: Any? = null
    var second: Any? = null
    var third: Any? = null

    override fun invoke(): Any? = when (classId) {
        0 -> {
            val launcher = first as ManagedActivityResultLauncher<String, *>
            val preferences = second as SharedPreferences
            val state = third as MutableState<Boolean>
            // The preference is written and state set to false before the permission request is
            // launched.
            preferences.edit().putBoolean("mic", true).apply()
            state.value = false
            launcher.launch(android.Manifest.permission.RECORD_AUDIO)
            Unit
        }
        1 -> {
            val wiring = first as Wiring
            val at = second as At?
            val navigator = third as Navigator
            // Only Organize and Feedback map to a place; any other screen, or a null at, gives
            // null.
            val place = when (at?.screen) {
                Screen.Organize -> Place.Organize
                Screen.Feedback -> Place.Feedback
                else -> null
            }
            // The place is published only while the navigation state has no passwords entry;
            // otherwise the value is cleared to null.
            wiring.workFlows.processOnScreen.value = if (navigator.state.passwords == null) place else null
            Unit
        }
        2 -> {
            val wiring = first as Wiring
            val id = second as String
            val done = third as () -> Any?
            val browser = wiring.shell.browser
            // An unknown id skips showing a tab, but done still runs.
            browser.tab(id)?.let { browser.show(it) }
            done()
            Unit
        }
        3 -> {
            // The safe cast leaves approve null for any view other than Approve, so those views do
            // nothing.
            val approve = (first as TaskView) as? TaskView.Approve
            val scope = second as CoroutineScope
            val work = third as TaskWork
            if (approve != null) {
                // Approval runs in a coroutine on the given scope, so invoke returns before it
                // finishes; it allows the sign-in the approval asks about.
                scope.launch { work.allowSignIn() }
            }
            Unit
        }
        4 -> {
            (first as (String, String) -> Any?)("(outside the menu)", "dismiss")
            (second as () -> Any?)()
            (third as () -> Any?)()
            Unit
        }
        5 -> {
            val sheet = first as AnswerSheet
            val actions = second as AnswerActions
            val state = third as MutableState<String>
            // Blank input, or a sheet that is still working, is ignored; otherwise the text is
            // sent and the field cleared.
            if (state.value.isNotBlank() && sheet.shown !is Shown.Working) {
                actions.onFollowUp(state.value)
                state.value = ""
            }
            Unit
        }
        6 -> {
            val callback = first as (RowUi) -> Any?
            val row = second as RowUi
            (third as MutableState<RowUi?>).value = null
            callback(row)
            Unit
        }
        7 -> {
            val callback = first as (String?) -> Any?
            val state = second as PasswordsState
            val tag = third as String
            // Picking the current tag passes null and clears the filter; any other tag passes that
            // tag.
            callback(if (state.tag != tag) tag else null)
            Unit
        }
        8 -> {
            (first as (String) -> Any?)((second as LanguageUi).code)
            (third as () -> Any?)()
            Unit
        }
        9 -> {
            val logins = second as AppLogins
            val site = third as String
            (first as List<String>).forEach { logins.vault.addSite(it, site) }
            Unit
        }
        10 -> {
            val choices = first as FillChoices
            val items = second as Lazy<List<ItemMeta>>
            val slot = third as Slot
            val own = choices.vault.own()
            // Keeps identity items that can fill the slot, and the stable descending sort puts the
            // vault's own identity first without reordering the rest.
            items.value.filter { it.kind == Kind.Identity }.filter { it.fills(slot) }
                .sortedWith(compareByDescending<ItemMeta> { it.id == own })
                .map { FillChoice.Person(it) }
        }

        else -> {
            val pinner = first as CertificatePinner
            val handshake = second as Handshake
            val address = third as Address
            // The !! throws if the pinner has no chain cleaner; otherwise the peer chain is
            // cleaned for the address host.
            pinner.certificateChainCleaner!!.clean(handshake.peerCertificates, address.url.host)
        }
    }
}
