package com.alvitec.core.browser

/** An app that can open a link. */
data class LinkApp(var pkg: String, var name: String)
