/*
 * Reads one page subresource through repeated bridge calls, each starting at the number of bytes
 * already decoded.
 */
package com.alvitec.app.browser

import android.util.Base64

/**
 * Stream one subresource from the page to [collect] in chunks read through [PageBridge.fileChunk].
 * Each chunk arrives Base64-encoded and is handed to [collect] as raw bytes.
 *
 * Returns `true` once at least [size] bytes were delivered, `false` if a chunk was missing or empty.
 */
suspend fun PageBridge.savePageFileSaved(
    frame: String,
    url: String,
    size: Long,
    collect: suspend (ByteArray) -> Unit,
): Boolean {
    var offset = 0L
    while (offset < size) {
        val b64 = fileChunk(frame, url, offset, 393216) ?: return false
        val bytes = Base64.decode(b64, Base64.DEFAULT)
        if (bytes.isEmpty()) return false // chunk failed or zero-size
        collect(bytes)
        // Advancing by the decoded length lets a short chunk resume where it stopped; for example,
        // size 10 delivered as 6 then 4 bytes ends at offset 10.
        offset += bytes.size
    }
    // A size of zero or less skips the loop and returns true without any bridge call.
    return true
}
