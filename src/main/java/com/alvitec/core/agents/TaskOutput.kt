package com.alvitec.core.agents

import kotlinx.serialization.Serializable

/**
 * The result of a run: its outcome and a summary.
 */
@Serializable
data class TaskOutput(var outcome: String, var summary: String)
