/*
 * Shared lenient JSON parser that skips unknown keys and coerces invalid values.
 */
package com.alvitec.core.vault

import kotlinx.serialization.json.Json

val bwJson = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
}
