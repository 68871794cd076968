package com.alvitec.core.navigation

import kotlinx.serialization.Serializable

/** Serializable navigation state. */
@Serializable
data class NavState(
    val stack: List<At> = emptyList(),
    val passwords: String? = null,
    /** True when an item was opened directly while no passwords view was showing. */
    val itemBack: Boolean = false,
)
