/*
 * One displayed decision row, with its on state and an optional app.
 */
package com.alvitec.core.vault

internal data class EditRow(
    val key: String,
    val kind: EditKind,
    val on: Boolean,
    val item: ItemRef,
    val title: String,
    val meta: String,
    val app: String?,
)
