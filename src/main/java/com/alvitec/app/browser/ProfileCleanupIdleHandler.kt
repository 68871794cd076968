/*
 * When the main thread goes idle, deletes every profile whose name starts with "private" except
 * the engine's current one.
 */
package com.alvitec.app.browser

import android.os.MessageQueue
import androidx.webkit.ProfileStore

// Once the main thread is idle, deletes every private profile other than the engine's current one.
class ProfileCleanupIdleHandler(private val engine: WebViewEngine) : MessageQueue.IdleHandler {
    override fun queueIdle(): Boolean {
        val stale = ProfileStore.getInstance().allProfileNames
            .filter { it.startsWith("private") && it != engine.privateProfile }
        for (name in stale) {
            WebViewEngine.delete(name)
        }
        // Returning false removes the handler after this single run.
        return false
    }
}
