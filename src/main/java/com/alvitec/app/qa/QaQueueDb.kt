/*
 * One class that several parts of the app use in different roles. As the tool registry of a
 * model conversation it holds the tools by name, which Runner looks up for each call, and a
 * helper that its tools reach: the page reader for the agent's tools, the memory store for the
 * memory tools. Other roles add their members here.
 */
package com.alvitec.app.qa

import com.alvitec.core.agents.Tool
import io.ktor.http.URLDecodeException

/** The tools a conversation may call, by name, and the helper they work through. */
class QaQueueDb {
    /** The registered tools by name; a tool registered again under its name replaces the first. */
    internal val db = LinkedHashMap<String, Tool>()

    /** What the tools work through; each user casts it to the type its role sets. */
    @JvmField var helper: Any? = null

    /** Adds [tools] under their names. */
    internal fun register(vararg tools: Tool) {
        for (tool in tools) db[tool.name] = tool
    }

    /**
     * The stored id behind a ref the model was given, "m12" giving 12; a ref that names no id
     * throws, which the runner hands back to the model as the call's error.
     */
    fun id(ref: String): Long =
        ref.trim().removePrefix("m").toLongOrNull() ?: throw URLDecodeException("There is no memory $ref.")
}
