/*
 * One row of the task shelf.
 */
package com.alvitec.core.shell

/**
 * A running task as the shelf shows it: the [tab] it works in, if any, what it is [doing], and the
 * question or approval it [needs] from the user, if any.
 */
data class TaskLine(
    val id: String,
    val tab: String?,
    val doing: String,
    val needs: String?,
)
