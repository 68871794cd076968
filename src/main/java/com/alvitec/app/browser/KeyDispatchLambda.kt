/*
 * Sends one press of an abstract Key to the tab's WebView. It maps the key to an Android key code
 * and dispatches a down event, then an up event. It always returns Ok, whether or not the page
 * handled the key.
 */
package com.alvitec.app.browser

import android.os.SystemClock
import android.view.KeyEvent
import com.alvitec.core.browser.Key
import com.alvitec.core.browser.Outcome

class KeyDispatchLambda(private val tab: WebViewTab, private val key: Key) : suspend () -> Outcome {

    override suspend fun invoke(): Outcome {
        val view = tab.bridge.view
        val code = when (key) {
            Key.Enter -> KeyEvent.KEYCODE_ENTER
            Key.Tab -> KeyEvent.KEYCODE_TAB
            Key.Escape -> KeyEvent.KEYCODE_ESCAPE
            // Back maps to the delete key, not to the system back button.
            Key.Back -> KeyEvent.KEYCODE_DEL
            Key.Up -> KeyEvent.KEYCODE_DPAD_UP
            Key.Down -> KeyEvent.KEYCODE_DPAD_DOWN
        }
        // Focus comes first so the dispatched events go to the page view.
        view.requestFocus()
        // A full press: key down followed by key up.
        val now = SystemClock.uptimeMillis()
        view.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
        // The up event keeps the down time but takes a fresh event time.
        view.dispatchKeyEvent(KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
        return Outcome.Ok
    }
}
