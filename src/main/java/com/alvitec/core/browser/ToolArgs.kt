/*
 * The agent tools' argument readers in the call form the browser tools use, key first and the
 * arguments after it: text("tab", args) reads args.text("tab"). Each one hands on to the reader of
 * core/agents, so a missing or mistyped argument fails the same way there.
 */
package com.alvitec.core.browser

import com.alvitec.core.agents.boolOrNull
import com.alvitec.core.agents.intOrNull
import com.alvitec.core.agents.text
import com.alvitec.core.agents.textOrNull
import kotlinx.serialization.json.JsonObject

/** The string argument [key] of [args]; a missing one fails the call. */
internal fun text(key: String, args: JsonObject): String = args.text(key)

/** The string argument [key] of [args], or null. */
internal fun textOrNull(key: String, args: JsonObject): String? = args.textOrNull(key)

/** The whole-number argument [key] of [args], or null. */
internal fun intOrNull(key: String, args: JsonObject): Int? = args.intOrNull(key)

/** The true-or-false argument [key] of [args], or null. */
internal fun boolOrNull(key: String, args: JsonObject): Boolean? = args.boolOrNull(key)
