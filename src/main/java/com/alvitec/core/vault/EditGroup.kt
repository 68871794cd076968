package com.alvitec.core.vault

/** Rows shown together, under a label when there is one. */
internal data class EditGroup(var label: String? = null, var rows: List<EditRow> = listOf())
