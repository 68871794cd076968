/*
 * The passwords import and export and the backup flows as the shell joins them: the import hands
 * its working status to the shell's pick callback (RootLambda21 kind 1) and ends with its count,
 * and the export and backup writes end in the shell's done-callbacks (RootFunction44), which close
 * their dialog and show the line. A backup the app makes restores over the same app's data; a
 * file that isn't one is refused before the confirm dialog.
 */
package com.alvitec.app.ui

import android.app.KeyguardManager
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.alvitec.app.AlviTecApp
import com.alvitec.app.TestAlviTecApp
import com.alvitec.app.WiringWork
import com.alvitec.app.ui.kit.StatusUi
import com.alvitec.core.navigation.NavState
import com.alvitec.core.navigation.Navigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import java.io.FileOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestAlviTecApp::class)
class BackupFlowsTest {
    @get:Rule val folder = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<AlviTecApp>()
    private val wiring = app.wiring
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    @After
    fun stop() = scope.cancel()

    private fun file(name: String, text: String = ""): Uri = Uri.fromFile(folder.newFile(name).apply { writeText(text) })

    /** A file the picker hands for writing; Robolectric's resolver writes only registered streams. */
    private fun chosen(name: String): Uri = file(name).also { uri ->
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(uri.path) }
    }

    /** The shell's done-callback of one dialog, which [shown] keeps open; its line goes to [snap]. */
    private fun done(kind: Int, shown: MutableState<Any?>, snap: SnackbarHostState) =
        RootFunction44(kind).also { it.speakLine = shown; it.scope = scope; it.snackbar = snap }

    private fun SnackbarHostState.said() = currentSnackbarData?.visuals?.message

    @Test
    fun aBitwardenImportAndAVaultExportEndWithTheirLines() = runBlocking {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val export = """{"encrypted": false, "items": [{"id": "a", "type": 1, "name": "Mail", "login": {"username": "ana", "password": "pw"}}]}"""
        val nav = Navigator(NavigatorPorts(), mutableStateOf(NavState()))
        val working = mutableStateOf<Any?>(null)
        val picked = RootLambda21(1).also { it.navigator = nav; it.state = working }
        var ended: String? = null
        importPasswordsFromFile(
            app, wiring, file("bitwarden.json", export), mutableStateOf(null), mutableStateOf(false),
            mutableStateOf(false), { picked(it) }, { ended = it },
        )
        // The import's status shows over the password list, and the import ends with its count.
        assertEquals(StatusUi.Working("Importing passwords"), working.value)
        assertEquals("list", nav.state.passwords)
        assertEquals("Imported 1 item", ended)
        assertEquals(listOf("Mail"), wiring.vault.items().map { it.title })

        val shown = mutableStateOf<Any?>(true)
        val snap = SnackbarHostState()
        coroutineScope {
            BackupFlowsLambda0(2).also {
                it.state = mutableStateOf("{}"); it.scope = this; it.context = app; it.wiring = wiring
                it.function = done(0, shown, snap)
            }(chosen("passwords.json"))
        }
        assertEquals(false, shown.value)
        assertEquals("Exported 1 items", snap.said())
    }

    @Test
    fun aBackupTheAppMakesRestoresAndACsvIsRefused() = runBlocking {
        wiring.settings.put("theme", "dark")
        // The vault's search entries, as every started app has them.
        WiringWork(wiring, 1)(this)
        val shown = mutableStateOf<Any?>(true)
        val saved = SnackbarHostState()
        val zip = chosen("backup.zip")
        writeBackupZip(app, WiringWork(wiring, 2)(this)!!, zip, done(1, shown, saved))
        assertNull(shown.value)
        assertEquals("Backup saved", saved.said())

        val read = mutableStateOf<Any?>(null)
        importBackupZip(app, zip, read, done(1, shown, SnackbarHostState()))
        @Suppress("UNCHECKED_CAST")
        assertTrue(importBackup(wiring, read.value as Map<String, Any?>).isSuccess)
        assertEquals("dark", wiring.settings.get("theme"))

        read.value = null
        shown.value = false
        val refused = SnackbarHostState()
        importBackupZip(app, file("logins.csv", "name,url\nMail,https://mail.example\n"), read, done(1, shown, refused))
        assertNull(read.value)
        assertEquals("Couldn't read the file", refused.said())
    }
}
