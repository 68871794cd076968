/*
 * Waits for the first activity to be about to be created, then detaches itself and starts a named
 * thread running AlviTecAppTask(1). That task blocks on app.reset before probing WebView
 * features. The other lifecycle callbacks do nothing.
 */
package com.alvitec.app

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** First-activity hook: drops this callback and starts the WebView warmup thread. */
class AlviTecAppActivityCallbacks(private val app: AlviTecApp) : Application.ActivityLifecycleCallbacks {
    /**
     * This callback is only delivered on Android 10 (API 29) and later.
     */
    override fun onActivityPreCreated(activity: Activity, b: Bundle?) {
        // Unregistering first makes this fire once, so only one warmup thread is ever started.
        app.unregisterActivityLifecycleCallbacks(this)
        // The task's lateinit app is assigned before start(), as run() requires.
        Thread(AlviTecAppTask(1).apply { this.app = this@AlviTecAppActivityCallbacks.app }, "alvitec-webview").start()
    }
    override fun onActivityCreated(activity: Activity, b: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, b: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
