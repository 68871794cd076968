/*
 * Copies a vault value to the clipboard. Secrets are marked sensitive, so the system's clipboard
 * preview doesn't show them.
 */
package com.alvitec.app.vault

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.PersistableBundle

/** The clipboard as the vault screens use it. */
object VaultClipboard {
    /** Puts [value] on the clipboard under [label]; a [secret] is flagged sensitive. */
    fun copy(context: Context, label: String, value: String, secret: Boolean) {
        val clip = ClipData.newPlainText(label, value)
        if (secret) clip.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
        context.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(clip)
    }
}
