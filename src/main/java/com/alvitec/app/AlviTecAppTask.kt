/*
 * Runs one of two startup jobs chosen by classId. 0 runs app.start(); any other value waits on
 * app.reset and then probes WebView feature support.
 */
package com.alvitec.app

import androidx.webkit.WebViewFeature
import com.alvitec.app.browser.WebViewEngine

/** Background work queued by [AlviTecApp]; fields set before execution. */
class AlviTecAppTask(private val classId: Int) : Runnable {
    /**
     * Must be assigned before run() is called, or reading it throws.
     */
    lateinit var app: AlviTecApp

    override fun run() {
        when (classId) {
            0 -> runCatching { app.start() }
                .onFailure {
                    // Completing reset even on failure unblocks the warmup job waiting in
                    // reset.get().
                    app.reset.complete(Unit)
                    app.made.completeExceptionally(it)
                }
                .getOrThrow()
            else -> runCatching { app.reset.get(); WebViewEngine.REQUIRED.forEach(WebViewFeature::isFeatureSupported) }.let { Unit }
        }
    }
}
