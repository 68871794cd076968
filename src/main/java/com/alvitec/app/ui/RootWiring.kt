/*
 * The rest of what Shell asks of the wiring, beside ShellWiring's: revealing the tab of a new top
 * entry, telling the outcome of each saved login, the ask sheet's microphone asks and their answer,
 * voice search into the passwords list while it shows, and the newest one-time code as it comes in.
 */
package com.alvitec.app.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.alvitec.app.Wiring
import com.alvitec.core.navigation.Navigator
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Brings forward what the new top entry shows, such as its tab, since going to an entry doesn't. */
internal fun Wiring.topChanged(nav: Navigator) = nav.reveal()

/**
 * Tells the outcome of each login the vault saves from a page: the problem when saving failed,
 * else that the password was saved. [nav] and [parts] are the shell's, as its other collectors get.
 */
@Suppress("UNUSED_PARAMETER")
internal suspend fun Wiring.fills(nav: Navigator, parts: ShellParts) {
    saving.saved.collect { saved ->
        // A notice with neither an item nor a problem saved nothing new, so it says nothing.
        (saved.problem ?: saved.item?.let { "Password saved" })?.let(appCommands::say)
    }
}

/** The answer to a microphone ask from the ask sheet, handed to voice as the prompt's answer is. */
internal fun Wiring.sheetPermission(granted: Boolean) = micAnswered(granted)

/** Launches [permission] for each microphone ask of the ask sheet, for as long as Shell is composed. */
internal suspend fun Wiring.sheetAsks(permission: ManagedActivityResultLauncher<String, Boolean>) {
    voice.micAsks.collect { permission.launch(it) }
}

/**
 * While the passwords view shows, heard speech becomes its search text and switches it to the
 * search (RootLambda21 kind 0); when it closes, the voice search ends (ShellDisposeEffect kind 0).
 */
@Suppress("UNCHECKED_CAST")
internal fun Wiring.passwordsShown(passwords: String?, nav: Navigator, query: MutableState<String>) {
    if (passwords == null) {
        ShellDisposeEffect(0).also { it.wiring = this; it.nav = nav }.dispose()
        return
    }
    val search = RootLambda21(0).also { it.navigator = nav; it.state = query as MutableState<Any?> }
    heard.search = { text -> search(text); text }
}

/** The newest one-time code received and not yet expired, as each one comes in. */
internal val Wiring.incoming: Flow<String?> get() = codes.received.map { codes.latest()?.code }
