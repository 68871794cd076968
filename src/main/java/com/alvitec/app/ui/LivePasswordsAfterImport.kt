/*
 * The password list's after-import rows over the wiring's after-import store (its `state`): the
 * file row's action (delete the left-behind export file where Android allows it, else open it so
 * it can be dealt with by hand) and a row's dismissal. A file that can't be
 * deleted is kept with its deletable mark cleared, so the next tap opens it instead.
 */
package com.alvitec.app.ui

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import com.alvitec.app.Stores
import java.io.FileNotFoundException

/** Deletes the export [file] where Android lets the app, else opens it; a file already gone counts as deleted. */
internal fun Stores.handle(context: Context, file: AfterImport.ExportFile) {
    if (file.deletable) {
        val gone = runCatching { DocumentsContract.deleteDocument(context.contentResolver, Uri.parse(file.uri)) }
            .fold({ it }, { it is FileNotFoundException })
        save(state.value.copy(file = if (gone) null else file.copy(deletable = false)))
    } else {
        val intent = if (file.place == "Downloads") Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
        else Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(file.uri), "application/json")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
}

/** Puts away the after-import row [key]: "file" forgets the file, any other the tidy offer. */
internal fun Stores.dismiss(key: String) =
    save(if (key == "file") state.value.copy(file = null) else state.value.copy(tidy = false))
