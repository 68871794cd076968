/*
 * The kinds of long-running process a row of the process table can hold, each stored under its
 * key.
 */
package com.alvitec.core.trails

/** A process kind and the [key] its rows carry in the kind column. */
enum class ProcessKind(@JvmField val key: String) {
    Feedback("feedback"),
    Passwords("passwords"),
}
