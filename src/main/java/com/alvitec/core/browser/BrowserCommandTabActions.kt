/*
 * Carries out one command on a given tab, with any text argument read from the call's query. Every
 * branch reaches the rest of the app through the shared stores field. Its
 * executorServiceOrNull is cast to Browser, which shows or closes tabs and owns the coroutine
 * scope for suspending work. Its readyAsyncCalls is cast to AppCommands, which emits UI events or
 * speaks a prompt.
 */
package com.alvitec.core.browser

import com.alvitec.app.Stores
import com.alvitec.app.browser.playMedia
import com.alvitec.app.system.AppCommands
import com.alvitec.app.system.UiEvent
import com.alvitec.core.request.CommandCall
import kotlinx.coroutines.launch

// Runs one tab command; classId picks which command this instance handles.
class BrowserCommandTabActions(
        private val classId: Int,
) : Function2<Tab, CommandCall, Unit> {
    /**
     * Every branch reads this, so it must be assigned before the first invoke or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var stores: Stores

    override fun invoke(p1: Tab, p2: CommandCall): Unit {
        when (classId) {
            0 -> {
                val query = p2.query
                // A null query still emits Find, only with empty text.
                if (query != null) {
                    (stores.readyAsyncCalls as AppCommands).sent.tryEmit(UiEvent.Find(p1, query))
                } else {
                    (stores.readyAsyncCalls as AppCommands).sent.tryEmit(UiEvent.Find(p1, ""))
                }
            }
            1 -> {
                val p = (stores.executorServiceOrNull as Browser)
                // A null query becomes empty text, and "  Top " is read as "top". Up and top
                // scroll up, anything else down; top and bottom go all the way.
                val query = p2.query?.trim()?.lowercase().orEmpty()
                // launch returns at once, so show runs before the scroll has finished.
                val down = query != "up" && query != "top"
                p.scope.launch { p.working(p1) { it.bridge.scroll(down, query == "top" || query == "bottom") } }
                p.show(p1)
            }
            2 -> {
                val p = (stores.executorServiceOrNull as Browser)
                val query = p2.query?.trim() ?: ""
                // A missing or blank query only speaks a prompt and leaves the tab untouched.
                if (query.isEmpty()) {
                    (stores.readyAsyncCalls as AppCommands).say("Say what to press")
                } else {
                    p.show(p1)
                    p.scope.launch { p1.press(query) }
                }
            }
            3 -> {
                val p = (stores.executorServiceOrNull as Browser)
                val query = p2.query?.trim() ?: ""
                if (query.isEmpty()) {
                    (stores.readyAsyncCalls as AppCommands).say("Say which link to open")
                } else {
                    p.show(p1)
                    p.scope.launch { p1.press(query, linksOnly = true) }
                }
            }
            4 -> {
                val p = (stores.executorServiceOrNull as Browser)
                p.show(p1)
                p.scope.launch { p.working(p1) { it.playMedia() } }
            }
            5 -> {
                (stores.executorServiceOrNull as Browser).close(p1)
            }
            6 -> {
                (stores.readyAsyncCalls as AppCommands).sent.tryEmit(UiEvent.Print(p1))
            }
            7 -> {
                (stores.readyAsyncCalls as AppCommands).sent.tryEmit(UiEvent.Share(p1))
            }
            8 -> {
                (stores.readyAsyncCalls as AppCommands).sent.tryEmit(UiEvent.CopyLink(p1))
            }
            9 -> {
                val current = p1.state.value.zoom
                var level: Int? = null
                val query = p2.query
                if (query != null) {
                    val query = query.trim().lowercase()
                    // The first run of two or three digits wins and is clamped. "zoom 400" gives
                    // 300 and "45" gives 50. A single digit such as "5" does not match and falls
                    // through to the word list.
                    val match = Regex("\\d{2,3}").find(query)
                    if (match != null) {
                        level = match.value.toInt().coerceIn(50, 300)
                    } else {
                        // A word step moves 25 from the current zoom. At 290, "in" gives 315,
                        // which the clamp below cuts to 300.
                        level = when (query) {
                            in setOf("in", "bigger", "larger", "more") -> current + 25
                            in setOf("out", "smaller", "less") -> current - 25
                            in setOf("reset", "normal", "default", "100%") -> 100
                            else -> null
                        }
                        if (level != null) level = level.coerceIn(50, 300)
                    }
                }
                // With missing or unrecognised input the zoom stays as it is, but the Zoom event
                // is still emitted.
                if (level != null) p1.zoom(level)
                (stores.readyAsyncCalls as AppCommands).sent.tryEmit(UiEvent.Zoom(p1))
            }
            10 -> {
                val query = p2.query
                // The query is lowercased but not trimmed, so " on" falls to the toggle. A null
                // query or any other word flips the current desktop flag.
                val wantDesktop = when (query?.lowercase()) {
                    "on", "yes", "true" -> true
                    "off", "no", "false", "mobile" -> false
                    else -> !p1.state.value.desktop
                }
                p1.desktop(wantDesktop)
                (stores.executorServiceOrNull as Browser).show(p1)
            }
            11 -> {
                p1.env.live(p1).step(1)
                (stores.executorServiceOrNull as Browser).show(p1)
            }
            else -> {
                // Any classId outside 0..11, negatives included, reloads the tab and shows it.
                p1.reload()
                (stores.executorServiceOrNull as Browser).show(p1)
            }
        }
    }
}
