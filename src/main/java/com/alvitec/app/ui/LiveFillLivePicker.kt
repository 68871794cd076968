/*
 * Helpers for the UI layer that run blocking or heavy work on background dispatchers and hand back
 * results or suspend blocks for the caller to launch. One path finds browsers that expose an
 * autofill third-party-mode provider, reads each one's state and writes the list into the shared
 * settings flow, but only while the password provider is on. Another merges completed downloads
 * from the download manager with this app's MediaStore downloads into one list, newest first. The
 * rest read the pending outbox and cut queued QA events into size-bounded batches.
 */
package com.alvitec.app.ui

import android.app.DownloadManager
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.ImageBitmap
import com.alvitec.app.AlviTecApp
import com.alvitec.app.browser.SavedFile
import com.alvitec.app.browser.SavedFiles
import com.alvitec.app.system.SystemSettings
import com.alvitec.app.ui.kit.tileOf
import com.alvitec.app.vault.provider.BrowserFill
import com.alvitec.app.vault.provider.FillMode
import com.alvitec.app.vault.provider.trusted
import com.alvitec.app.vault.provider.ProviderState
import com.alvitec.core.system.Feedback
import com.alvitec.core.system.QaTimeline
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.io.OutputStream

/** Moves focus to the picker's field once it is shown. */
internal fun focusOnStart(focus: FocusRequester): suspend CoroutineScope.() -> Unit = {
    focus.requestFocus()
}

/** Closes the stream off the caller's frame. */
internal fun closeStream(out: OutputStream): suspend CoroutineScope.() -> Unit = {
    out.close()
}

/** Browser packages, other than this app, that publish an autofill third-party-mode
 *  provider and that [Offers] trusts. */
internal fun Context.trustedProviders(): List<String> =
    packageManager.queryIntentActivities(
        Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")).addCategory(Intent.CATEGORY_BROWSABLE),
        PackageManager.MATCH_ALL,
    ).map { it.activityInfo.packageName }.toSet().toList()
        .filter {
            // A VIEW intent for an https link with the BROWSABLE category finds the apps that
            // handle web links. A package may have several matching activities, so the set removes
            // duplicates. A package is kept only if it is not this app, resolves a content
            // provider at "<package>.AutofillThirdPartyModeContentProvider", and passes
            // Offers.trusted.
            it != packageName &&
                packageManager.resolveContentProvider("$it.AutofillThirdPartyModeContentProvider", 0) != null &&
                trusted(this, it)
        }

/** Reads each trusted browser's label and autofill state, and publishes the list while
 *  the password provider is on. */
internal fun refreshBrowserFills(
    app: AlviTecApp,
    settings: MutableStateFlow<SystemSettings>,
): suspend CoroutineScope.() -> Unit = {
    val packageManager = app.packageManager
    val fills = app.trustedProviders().map { pkg ->
        val label = runCatching {
            // If the package cannot be looked up, its package name is used as its label.
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
        }.getOrDefault(pkg)
        // The browser's own provider reports its state; any failure leaves it unknown.
        val state = runCatching {
            // A null cursor, a missing column or any thrown error leaves state null.
            app.contentResolver.query(
                Uri.parse("content://$pkg.AutofillThirdPartyModeContentProvider/autofill_third_party_mode"),
                arrayOf("autofill_third_party_state"),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // Only the first row is read, and a cursor with no rows gives null.
                    cursor.getInt(cursor.getColumnIndexOrThrow("autofill_third_party_state"))
                } else {
                    null
                }
            }
        }.getOrNull()
        // Any value other than 1 or 0, including null, maps to Unknown.
        val mode = when (state) {
            1 -> FillMode.On
            0 -> FillMode.Off
            else -> FillMode.Unknown
        }
        BrowserFill(packageName = pkg, name = label, mode = mode)
    }.sortedWith(compareBy<BrowserFill> { it.mode }.thenBy { it.name })
    settings.update { current ->
        if (current.passwordProvider == ProviderState.On) {
            // The fills are replaced by rebuilding SystemSettings with the other fields copied
            // from current. When the password provider is not On, the settings stay unchanged and
            // any earlier list is left as it was.
            SystemSettings(
                current.defaultBrowser,
                current.passwordProvider,
                fills,
                current.smsCodes,
                current.notificationCodes,
            )
        } else {
            current
        }
    }
}

/** The registrable domain of a download's source link; null for the app's internal PDF host. */
private fun siteOf(link: String): String? {
    // An unparseable or non-http(s) link gives null.
    val url = link.toHttpUrlOrNull() ?: return null
    if (url.host == "pdf.viewer.example") return null
    // For example, "files.example.com" gives "example.com". Hosts with no public suffix, such as
    // IP addresses, fall back to the full host.
    return url.topPrivateDomain() ?: url.host
}

/** Completed downloads from the download manager, plus this app's MediaStore downloads
 *  not already listed under the same name and size. */
internal suspend fun SavedFiles.loadAll(): List<SavedFile> = withContext(Dispatchers.IO) {
    val downloads = context.getSystemService(DownloadManager::class.java)
    val managed = runCatching {
        // Only successful downloads are listed. Any error, such as a missing column, makes the
        // whole download-manager list empty rather than failing the load.
        downloads!!.query(DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL))?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow("_id")
            val titleColumn = cursor.getColumnIndexOrThrow("title")
            val sizeColumn = cursor.getColumnIndexOrThrow("total_size")
            val modifiedColumn = cursor.getColumnIndexOrThrow("last_modified_timestamp")
            val typeColumn = cursor.getColumnIndexOrThrow("media_type")
            val uriColumn = cursor.getColumnIndexOrThrow("uri")
            val descriptionColumn = cursor.getColumnIndexOrThrow("description")
            buildList {
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)
                    // Rows whose file URI cannot be resolved are skipped.
                    val uri = downloads.getUriForDownloadedFile(id) ?: continue
                    // The "d" prefix here and "m" below keep keys from the two sources apart even
                    // when the numeric ids match. A non-blank description is shown first, and the
                    // source's site is the fallback.
                    add(
                        SavedFile(
                            "d$id",
                            uri,
                            cursor.getString(titleColumn) ?: "",
                            cursor.getLong(sizeColumn),
                            cursor.getLong(modifiedColumn),
                            cursor.getString(typeColumn) ?: "application/octet-stream",
                            cursor.getString(descriptionColumn)?.takeIf { it.isNotBlank() }
                                ?: cursor.getString(uriColumn)?.let(::siteOf),
                            id,
                        ),
                    )
                }
            }
        }
    }.getOrNull() ?: emptyList()
    // A MediaStore row is dropped if a managed download has the same name and size. For example,
    // "a.pdf" at 2048 bytes from both sources appears once, as the "d" entry.
    val seen = managed.map { it.name to it.size }.toSet()
    val media = runCatching {
        context.contentResolver.query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            arrayOf("_id", "_display_name", "_size", "date_added", "mime_type", "referer_uri", "download_uri"),
            "owner_package_name = ?",
            arrayOf(context.packageName),
            null,
        )?.use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    // Columns are read by their position in the projection, and the referer is
                    // preferred over the download URI for the source site.
                    val id = cursor.getLong(0)
                    val source = (cursor.getString(5) ?: cursor.getString(6))?.let(::siteOf)
                    // The timestamp is scaled to milliseconds to match the download manager's
                    // last_modified_timestamp, so the combined newest-first sort compares the same
                    // unit.
                    add(
                        SavedFile(
                            "m$id",
                            ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id),
                            cursor.getString(1) ?: "",
                            cursor.getLong(2),
                            // date_added is in seconds
                            cursor.getLong(3) * 1000L,
                            cursor.getString(4) ?: "application/octet-stream",
                            source,
                            null,
                        ),
                    )
                }
            }
        }
    }.getOrNull() ?: emptyList()
    (managed + media.filter { (it.name to it.size) !in seen }).sortedByDescending { it.at }
}

/** The saved files, newest first: completed downloads and this app's own downloads. */
internal suspend fun SavedFiles.list(): List<SavedFile> = loadAll()

/** Opens [file] in the app that views its type; fails when no app can. */
internal fun SavedFiles.open(file: SavedFile): Result<Unit> = runCatching {
    context.startActivity(
        Intent(Intent.ACTION_VIEW).setDataAndType(file.uri, file.type)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

/** Hands [file] to the system's share sheet. */
internal fun SavedFiles.share(file: SavedFile) {
    val send = Intent(Intent.ACTION_SEND).setType(file.type).putExtra(Intent.EXTRA_STREAM, file.uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Deletes [file]: a managed download through the download manager, else its MediaStore row. */
internal fun SavedFiles.delete(file: SavedFile): Boolean = runCatching {
    val download = file.download
    if (download != null) context.getSystemService(DownloadManager::class.java)!!.remove(download) > 0
    else context.contentResolver.delete(file.uri, null, null) > 0
}.getOrDefault(false)

/**
 * Runs tileOf on the Default dispatcher so the caller's thread is not held while it works on the
 * bitmap.
 */
internal suspend fun markTile(bitmap: ImageBitmap) = withContext(Dispatchers.Default) {
    tileOf(bitmap)
}

/**
 * Reads every pending outbox row into memory in one call, on the IO dispatcher.
 */
internal suspend fun Feedback.pendingOutbox() = withContext(Dispatchers.IO) {
    db.outboxQueries.pending().executeAsList()
}

/** The oldest queued QA events, up to 500 rows and about a million characters
 *  (always at least one row). */
internal suspend fun QaTimeline.nextBatch(): List<Pair<Long, String>> = withContext(Dispatchers.IO) {
    val batch = ArrayList<Pair<Long, String>>()
    // The limit is passed as a string because rawQuery binds its arguments as strings.
    queue.db.rawQuery("SELECT id, line FROM event ORDER BY id LIMIT ?", arrayOf(500.toString())).use { cursor ->
        var length = 0
        while (cursor.moveToNext()) {
            val line = cursor.getString(1)
            // The first row is always taken, however long it is. After that, the loop stops before
            // a row that would push the total past 1,000,000 characters. For example, with
            // 400,000-character lines, two rows (800,000) fit and the third would reach 1,200,000,
            // so the loop stops.
            if (batch.isNotEmpty() && line.length + length > 1000000) break
            length += line.length
            batch.add(cursor.getLong(0) to line)
        }
    }
    // An empty event table yields an empty batch.
    batch
}
