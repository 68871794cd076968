/*
 * Opens a document through the ContentResolver and passes the stream to a suspending writer.
 */
package com.alvitec.app.browser

import android.content.ContentResolver
import java.io.OutputStream

import android.net.Uri

/**
 * Writes what [body] produces into the document at the given Uri.
 */
internal class Documents {
    suspend fun write(
        resolver: ContentResolver,
        uri: Uri,
        mode: String,
        body: suspend (OutputStream) -> Unit,
    ): Boolean {
        // Returns false when the resolver gives null. Exceptions from opening still propagate.
        val out = resolver.openOutputStream(uri, mode) ?: return false
        // use closes the stream even if body throws. Such exceptions propagate instead of
        // producing false.
        out.use { body(it) }
        return true
    }
}
