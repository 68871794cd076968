package com.alvitec.core.system

import kotlinx.serialization.Serializable

/**
 * Feedback payload sent as JSON. [text], [crash] and [screenshot] are optional
 * and may be left out; every other field is required.
 */
@Serializable
internal data class FeedbackBody(
    val clientId: String,
    val kind: String,
    val text: String? = null,
    val crash: CrashReport? = null,
    val appVersion: String,
    val versionCode: Int,
    val phone: String,
    val android: String,
    val place: String,
    val at: String,
    val screenshot: String? = null,
)
