package com.alvitec.core.agents

import kotlinx.serialization.Serializable

/**
 * One step of what the agent has done: a title and an optional detail.
 */
@Serializable
data class Step(var title: String, var detail: String? = null)
