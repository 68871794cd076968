/*
 * A serializable release with a version code, a name and optional notes.
 */
package com.alvitec.core.system

import kotlinx.serialization.Serializable

@Serializable
data class Release(
    var versionCode: Int,
    var versionName: String,
    var notes: String? = null,
)
