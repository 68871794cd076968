/*
 * Composables that join screens to the live state held by Wiring, each collecting flows with the
 * lifecycle so it recomposes when values change. Password import runs in stages: the document
 * picker opens once, the chosen file is passed to a suspend import in a coroutine, and a locked
 * file leads to a password dialog whose confirm runs the unlock step with the same file. The
 * account, answer, apps and developer screens each read their state from Wiring and pass user
 * actions back to it.
 */
package com.alvitec.app.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.alvitec.app.Wiring
import com.alvitec.app.ui.kit.KitSheet
import com.alvitec.app.ui.kit.PrDialog
import com.alvitec.app.ui.screens.AccountScreen
import com.alvitec.app.ui.screens.AppRowState
import com.alvitec.app.ui.screens.AppsScreen
import com.alvitec.app.ui.screens.DeveloperScreen
import com.alvitec.core.browser.AppChoice
import com.alvitec.core.browser.LinkApp
import kotlinx.coroutines.launch

/**
 * Picks a passwords file and imports it; a locked file first asks for its
 * password in a [PrDialog].
 */
@Composable
fun ImportPasswords(
    wiring: Wiring,
    onImported: (String) -> Unit,
    onBack: (String?) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pw = remember { mutableStateOf<String?>(null) }
    // Kept across recompositions so the unlock step, which runs after the picker callback has
    // finished, can still reach the chosen file.
    var importFile by remember { mutableStateOf<Uri?>(null) }
    val locked = remember { mutableStateOf(false) }
    val wrongPw = remember { mutableStateOf(false) }
    val importPw = remember { mutableStateOf("") }
    // The passwords-file picker; a locked file keeps its contents in [pw] and
    // opens the password dialog through [locked].
    val importLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocument(),
        ) { uri ->
            if (uri == null) {
                // Cancelling the picker leaves the flow with no imported name.
                onBack(null)
            } else {
                importFile = uri
                scope.launch {
                    importPasswordsFromFile(context, wiring, uri, pw, locked, wrongPw, onImported, onBack)
                }
            }
        }
    // Keyed on Unit, so the picker opens only on first composition and not again on each
    // recomposition.
    LaunchedEffect(Unit) { importLauncher.launch(arrayOf("*/*")) }
    // Copied to a local so it is smart-cast to non-null below and the same value is captured by
    // the confirm lambda.
    val input = pw.value
    // The dialog appears only when the import has flagged the file as locked and has also stored
    // its contents.
    if (locked.value && input != null) {
        PrDialog(
            title = "File password",
            onDismiss = { onBack(null) },
            confirmText = "Unlock file",
            onConfirm = {
                scope.launch {
                    // Uses the contents captured when the dialog was built and the file chosen in
                    // the picker.
                    unlockPasswordsFile(wiring, input, importFile, locked, wrongPw, importPw, onImported, onBack)
                }
            },
            cancelText = "Cancel",
        ) {
            PassField(
                "Password",
                null,
                importPw.value,
                { importPw.value = it },
                if (wrongPw.value) "Wrong password." else null,
                "Unlocks this file for this import. Not kept.",
            )
        }
    }
}

/**
 * The live [AccountScreen]: [accountState] builds the screen's model from the
 * current account, and sign out goes through the backend.
 */
@Composable
fun LiveAccount(wiring: Wiring, onBack: () -> Unit) {
    // Read with .value so the screen model is rebuilt whenever the account flow emits.
    val me = wiring.spend.me.collectAsStateWithLifecycle().value
    AccountScreen(
        state = accountState(wiring, me),
        onBack = onBack,
        signOut = wiring.backend::signOut,
    )
}

/**
 * The answer sheet for the current answer; nothing while there is none.
 */
@Composable
fun LiveAnswer(
    wiring: Wiring,
    onDone: () -> Unit,
) {
    val tags = wiring.asking.tags
    // A null sheet returns early, so nothing is drawn and no context is read.
    val sheet = tags.sheet.collectAsStateWithLifecycle().value ?: return
    val context = LocalContext.current
    // Closing the sheet clears it before handing back through [onDone].
    val dismiss: () -> Unit = remember(onDone, tags) { { tags.done(); onDone() } }
    KitSheet(onDismiss = dismiss) {
        answerSheetContent(sheet, tags, dismiss, context)
    }
}

/**
 * The installed link-handling apps with each one's [AppChoice] (apps without a
 * stored choice show [AppChoice.Ask]); the rows stay null until the list has loaded.
 */
@Composable
fun LiveApps(wiring: Wiring) {
    // The choices map is keyed by package name and is matched against each app's pkg below.
    val choices by wiring.apps.choices.state.collectAsStateWithLifecycle()
    var records by remember { mutableStateOf<List<Pair<LinkApp, ImageBitmap>>?>(null) }
    LaunchedEffect(Unit) {
        // Runs once and fetches an icon for each app in turn, so every row shows together when the
        // whole list is ready.
        records = wiring.apps.list().map { it to wiring.apps.icon(it) }
    }
    AppsScreen(
        rows = records?.map { (app, icon) ->
            AppRowState(
                pkg = app.pkg,
                name = app.name,
                choice = choices[app.pkg] ?: AppChoice.Ask,
                icon = icon,
            )
        },
        onChoose = { pkg, choice -> wiring.apps.choose(pkg, choice) },
    )
}

/**
 * The Developer section ([DeveloperScreen]): the QA toggle writes through the
 * developer record, and the screen's other action starts an activity from the
 * current context.
 */
@Composable
fun LiveDeveloper(wiring: Wiring) {
    val qa by wiring.developer.qa.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The screen supplies the intent, and it is started from the current composition's context.
    DeveloperScreen(qa = qa, onQa = wiring.developer::setQa, openTools = { intent -> context.startActivity(intent) })
}
