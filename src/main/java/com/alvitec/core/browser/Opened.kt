package com.alvitec.core.browser

import kotlinx.serialization.Serializable

// Which tab a page was opened in, and which look it uses.
@Serializable
data class Opened(val tab: String, val look: String)
