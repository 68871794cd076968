@file:JvmName("FeedbackKt")

package com.alvitec.core.system

import kotlinx.serialization.json.Json

// Shared Json instance for feedback payloads.
val feedbackJson = Json { this.explicitNulls = false }
