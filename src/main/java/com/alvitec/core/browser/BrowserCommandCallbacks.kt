/*
 * Handles two commands that are not tied to a passed-in tab: classId 0 starts a video download for
 * the page named in the call, and any other value pauses media in every playing tab. The
 * stores field must be set before invoke. Its executorServiceOrNull is cast to Browser,
 * readyAsyncCalls to AppCommands for spoken replies, and runningAsyncCalls to Videos to start the
 * download.
 */
package com.alvitec.core.browser

import com.alvitec.app.Stores
import com.alvitec.app.system.AppCommands
import com.alvitec.core.request.CommandCall
import com.alvitec.app.browser.pauseMedia
import com.alvitec.core.system.Qa
import com.alvitec.app.video.Videos
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class BrowserCommandCallbacks(
        private val classId: Int,
) : Function1<CommandCall, Unit> {
    lateinit var stores: Stores

    override fun invoke(p1: CommandCall): Unit {
        when (classId) {
            0 -> {
                val browser = (stores.executorServiceOrNull as Browser)
                val p = browser.over(p1.page)
                // If no tab is found, the url is empty and only the site checks below pick the
                // reply.
                val url = p?.state?.value?.url.orEmpty()
                when {
                    // A recognised video page starts a save in Videos. A known site without such
                    // a page gets the hold-and-tap hint, and any other page is told which sites
                    // work.
                    p != null && VideoPages.of(url) != null ->
                            (stores.runningAsyncCalls as Videos).start(p, false)
                    VideoPages.site(url) != null ->
                            (stores.readyAsyncCalls as AppCommands).say(
                                    "Hold the video and tap Download video to save it"
                            )
                    else -> (stores.readyAsyncCalls as AppCommands).say(
                            "Downloading videos works on TikTok, Instagram and X"
                    )
                }
            }
            else -> {
                val browser = (stores.executorServiceOrNull as Browser)
                if (browser.playingTabs().isEmpty()) {
                    (stores.readyAsyncCalls as AppCommands).say("Nothing is playing")
                } else {
                    browser.playingTabs().forEach {
                        // Tabs without an engine are skipped, and no timeline record is made for
                        // them.
                        val engine = it.engine ?: return@forEach
                        val timeline = Qa.timeline
                        if (timeline.on) {
                            // The record holds the tab id, and the private key is added only for
                            // private tabs.
                            val map = LinkedHashMap<String, JsonElement>()
                            map["tab"] = JsonPrimitive(it.id)
                            if (it.private) {
                                map["private"] = JsonPrimitive(true)
                            }
                            timeline.record("page.media.pause", JsonObject(map), false)
                        }
                        // Each pause is launched in its tab's own scope, so the loop does not wait
                        // for it.
                        it.env.scope.launch { engine.pauseMedia() }
                    }
                }
            }
        }
    }
}
