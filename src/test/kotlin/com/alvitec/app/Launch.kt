/*
 * The start command's launcher (test scope, run by exec:java): starts AlviTecApp (with the test
 * keystore and WebView stand-ins, as TestAlviTecApp) and MainActivity under Robolectric with the
 * backend at the given base; given a URL, it signs in through the sign-in screen with the invite
 * code (default "invite"), skips the mic prompt and hands MainActivity an intent to open the URL.
 * Then it prints what the screen shows (its semantics tree). Usage, with the stand-in backend
 * running on PORT:
 *   mvn -B -q test-compile exec:java -Drobolectric.usePreinstrumentedJars=false \
 *     -Dexec.classpathScope=test -Dexec.mainClass=com.alvitec.app.LaunchKt \
 *     -Dexec.arguments=http://127.0.0.1:PORT[,URL[,INVITE]]
 * (exec.args would also reach the build's android-prep step.)
 */
package com.alvitec.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.robolectric.RobolectricTestRunner
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import kotlin.system.exitProcess

/** The app with the backend base taken from the launcher's argument before the wiring is built. */
class LaunchApp : TestAlviTecApp() {
    override fun onCreate() {
        System.getProperty("alvitec.backend")?.let { getSharedPreferences("backend", 0).edit().putString("base", it).commit() }
        super.onCreate()
    }
}

/** One run of the app, driven by [main]; its name keeps it out of the test suite. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LaunchApp::class)
class Launch {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        System.getProperty("alvitec.open")?.let { url ->
            if (compose.activity.wiring.backend.current.value == null) {
                compose.onNode(hasSetTextAction()).performTextInput(System.getProperty("alvitec.invite"))
                compose.onNodeWithText("Sign in").performClick()
                compose.waitUntil(20_000) { compose.activity.wiring.backend.current.value != null }
                compose.onNodeWithText("Skip for now").performClick()
            }
            compose.runOnUiThread { compose.activity.handle(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }
        compose.waitForIdle()
        println(compose.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE))
    }
}

/** Arguments: the backend base, then an optional URL to open and the invite code to sign in with. */
fun main(args: Array<String>) {
    System.setProperty("alvitec.backend", args.getOrElse(0) { "http://127.0.0.1:8080" })
    args.getOrNull(1)?.let { System.setProperty("alvitec.open", it) }
    System.setProperty("alvitec.invite", args.getOrElse(2) { "invite" })
    val result = JUnitCore.runClasses(Launch::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
