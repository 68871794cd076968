/*
 * Hands a WebView script result to a suspended coroutine: the caller sets done, then
 * onReceiveValue resumes it.
 */
package com.alvitec.app.browser

import android.webkit.ValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class InPageWorldCallback : ValueCallback<String> {
    /**
     * Must be assigned before the callback fires, or reading it throws.
     */
    lateinit var done: CancellableContinuation<String?>

    // A result that arrives after the wait has ended is dropped.
    override fun onReceiveValue(value: String?) {
        if (done.isActive) done.resume(value)
    }
}
