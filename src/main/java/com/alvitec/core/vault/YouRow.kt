package com.alvitec.core.vault

/** A selectable row with an optional meta line. */
data class YouRow(val id: String, val title: String, val meta: String?, val chosen: Boolean)
