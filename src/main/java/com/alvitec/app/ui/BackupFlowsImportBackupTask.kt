/*
 * Opens a document picker filtered to zip and generic binary files.
 */
package com.alvitec.app.ui

fun launchBackupPicker(launcher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, android.net.Uri?>) =
    launcher.launch(arrayOf("application/zip", "application/octet-stream"))
