/*
 * Short spoken commands that run at once instead of going to the model. Each entry names the page
 * command it runs, the title shown in its notice, the command's query, and the phrases that call
 * it. LEADING and TRAILING are the filler phrases stripped around a command, so "please go back"
 * and "scroll down now" still match.
 */
package com.alvitec.core.voice

/** A direct voice command: [command] with [query] runs when one of [phrases] is heard. */
enum class DirectCommand(val command: String, val said: String, val query: String?, val phrases: Set<String>) {
    Back("back", "Go back", null, setOf("back", "go back")),
    Forward("forward", "Go forward", null, setOf("forward", "go forward")),
    Reload("reload", "Reload", null, setOf("reload", "refresh", "reload the page", "refresh the page")),
    ScrollDown("scroll", "Scroll down", "down", setOf("scroll down", "down", "page down")),
    ScrollUp("scroll", "Scroll up", "up", setOf("scroll up", "up", "page up")),
    Top("scroll", "Scroll to the top", "top", setOf("top", "scroll to the top", "go to the top")),
    Bottom("scroll", "Scroll to the bottom", "bottom", setOf("bottom", "scroll to the bottom", "go to the bottom"));

    companion object {
        /** Filler phrases heard before a command, as lowercase words. */
        val LEADING = listOf(listOf("please"), listOf("okay"), listOf("ok"), listOf("now"), listOf("can", "you"), listOf("could", "you"))

        /** Filler phrases heard after a command, as lowercase words. */
        val TRAILING = listOf(listOf("please"), listOf("now"), listOf("thanks"), listOf("thank", "you"))
    }
}
