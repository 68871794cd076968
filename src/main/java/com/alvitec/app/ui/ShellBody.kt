/*
 * The shell's body at source level. Its drawing is the lowered ShellContentLambda, the only copy
 * of it, which this composable runs with the current composer: the passwords or backup dialogs,
 * the passwords list or the screen on top, the wish dialog, the shell sheet, the answer sheet, the
 * task sheet, the snackbar and the command toast. The holders that only the body reads are kept
 * here.
 */
package com.alvitec.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.alvitec.app.Wiring
import com.alvitec.app.ui.kit.ShellSheetState
import com.alvitec.app.ui.kit.StatusUi
import com.alvitec.core.browser.Tab
import com.alvitec.core.navigation.At
import com.alvitec.core.navigation.Navigator
import com.alvitec.core.navigation.Screen
import com.alvitec.core.shell.Place
import com.alvitec.core.voice.DirectCommand

/**
 * Draws the shell for [top] (or the passwords list while [passwords] is set) over [sheet]; [tab]
 * is the shown page's tab, [back] closes organize and feedback, and [nextTab] is the landing slot
 * that closing a page writes. [ask] is the word to find on the page, [offer] the wish whose dialog
 * shows and [notice] the backup dialog's direction, which the shell's collectors set. The body
 * closes pages and places screens through the navigator itself, so [pick], [incoming], [onPlace],
 * [onClosed] and [say] are the shell's for its other parts.
 */
@Composable
fun ShellBody(
    wiring: Wiring,
    nav: Navigator,
    passwords: String?,
    top: At?,
    tab: Tab?,
    back: () -> Unit,
    parts: ShellParts,
    sheet: ShellSheetState,
    snap: SnackbarHostState,
    vaultOpen: MutableState<Boolean>,
    pick: MutableState<String?>,
    confirming: MutableState<Boolean>,
    notice: MutableState<Boolean?>,
    passwordQuery: MutableState<String>,
    ask: MutableState<String?>,
    offer: MutableState<Long?>,
    incoming: MutableState<String?>,
    onPlace: (Place) -> Unit,
    onClosed: (Screen, String) -> Unit,
    say: (String) -> Unit,
    nextTab: Array<String?>,
) {
    val scope = rememberCoroutineScope()
    val working = remember { mutableStateOf<StatusUi.Working?>(null) }
    val command = remember { mutableStateOf<DirectCommand?>(null) }
    ShellContentLambda(
        wiring, nav, scope, passwords, top, tab, back, parts, sheet, snap, vaultOpen, working,
        confirming, notice, passwordQuery, nextTab, ask, offer, command,
    )(currentComposer, 0)
}
