/*
 * The commands the ask sheet and direct voice commands run by name: the app's own (settings,
 * passwords, backup, saver mode...), the work flows' (feedback, closing and showing pages,
 * organizing passwords) and the page commands on the browser. A name that no command has does
 * nothing.
 */
package com.alvitec.app

import com.alvitec.core.request.Command
import com.alvitec.core.request.CommandCall

/** Every command, found by its name. */
class Commands(private val lists: List<() -> List<Command>>) {
    /** All commands, the app's first. */
    val all: List<Command> get() = lists.flatMap { it() }

    /** Runs the command named [name] with [call]. */
    @Suppress("UNCHECKED_CAST")
    fun run(name: String, call: CommandCall) {
        val command = all.firstOrNull { it.name == name } ?: return
        (command.run as (CommandCall) -> Any?)(call)
    }
}
