/*
 * A crash as feedback sends it: the exception's class name and its stack frames as short lines.
 */
package com.alvitec.core.system

import kotlinx.serialization.Serializable

/** The [className] of the exception and its [frames], one `a.B.c(B.kt:10)` line each. */
@Serializable
data class CrashReport(
    val className: String,
    val frames: List<String>,
)
