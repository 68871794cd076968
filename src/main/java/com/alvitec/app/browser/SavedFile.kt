/*
 * Immutable data record for one saved file; equality and hashing compare all eight fields, with
 * site and download allowed to be null.
 */
package com.alvitec.app.browser

import android.net.Uri

data class SavedFile(
    val id: String,
    val uri: Uri,
    val name: String,
    val size: Long,
    val at: Long,
    val type: String,
    val site: String?,
    val download: Long?,
)
