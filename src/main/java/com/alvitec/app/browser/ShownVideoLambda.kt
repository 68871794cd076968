/*
 * Sends a video call, carrying the pressed flag, to the first target the bridge orders, and
 * returns the bridge's JSON reply.
 */
package com.alvitec.app.browser

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class ShownVideoLambda(private val tab: WebViewTab, private val pressed: Boolean) : suspend () -> JsonObject? {

    override suspend fun invoke(): JsonObject? {
        val bridge = tab.bridge
        // With no ordered target it returns null without calling the bridge.
        val target = bridge.ordered().firstOrNull() ?: return null
        return bridge.call(target, "video", JsonObject(mapOf("pressed" to JsonPrimitive(pressed))))
    }
}
