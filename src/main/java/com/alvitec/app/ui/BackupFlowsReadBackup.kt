package com.alvitec.app.ui

import android.content.Context
import android.net.Uri
import kotlin.io.readBytes
import kotlin.io.use

// ─── file readers ─────────────────────────────────────────────────────────

/** Reads the chosen backup file's raw bytes and unzips it; a file that holds no zip entry (no zip at all) gives null. */
fun readBackupZip(context: Context, uri: Uri): Map<String, String>? =
    runCatching { context.contentResolver.openInputStream(uri)!!.use { unzip(it) } }.getOrNull()?.takeIf { it.isNotEmpty() }

/** Opens the document picker for a JSON or text file. */
fun launchPasswordPicker(launcher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, android.net.Uri?>) =
    launcher.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))

/** Reads the chosen file as UTF-8 text. */
fun Context.readBackupText(uri: Uri): String? =
    runCatching { contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) } }.getOrNull()
