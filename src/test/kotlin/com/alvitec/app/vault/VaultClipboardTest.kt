/*
 * Copying from the vault: the value lands on the clipboard, and only a secret is flagged
 * sensitive, so the system's preview hides passwords but shows a user name.
 */
package com.alvitec.app.vault

import android.content.ClipDescription
import android.content.ClipboardManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VaultClipboardTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val clipboard = context.getSystemService(ClipboardManager::class.java)!!

    private fun sensitive() = clipboard.primaryClip!!.description.extras?.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE) == true

    @Test
    fun aSecretIsCopiedFlaggedSensitiveAndAUserNameIsNot() {
        VaultClipboard.copy(context, "Password", "hunter2", secret = true)
        assertEquals("hunter2", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertTrue(sensitive())

        VaultClipboard.copy(context, "User name", "ana", secret = false)
        assertEquals("ana", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertFalse(sensitive())
    }
}
