/*
 * Runs one suspending task, chosen by kind, with the name and subject strings and the wiring given
 * at construction. Kind 0 records a screen change: it tells performance that the old screen was
 * left, updates the screen reader, logs the change to the QA timeline when that is on, and then
 * calls changed(). Any other kind reads qaName as Bitwarden export JSON and qaSubject as its
 * master password. It checks the file and its KDF settings before deriving a key and returns a
 * BitwardenRead value for each failure it detects.
 */
package com.alvitec.app.ui

import com.alvitec.core.system.Qa
import com.alvitec.core.vault.BitwardenRead
import com.alvitec.core.vault.BwFile
import com.alvitec.core.vault.BwKdf
import com.alvitec.core.vault.bwJson
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class ShellTask(private val kind: Int, @JvmField val qaName: String?, @JvmField val qaSubject: String?, private val wiring: com.alvitec.app.Wiring) {

    suspend operator fun invoke(): Any? {
        when (kind) {
            // Reports the shown screen and subject to the screen reader
            0 -> {
        val qaName = qaName as String
            if (wiring.screenReader.screen == qaName && wiring.screenReader.shownSubject == qaSubject) return Unit
            wiring.performance.left(wiring.screenReader.screen)
            val s = wiring.screenReader
            if (s.screen == qaName && s.shownSubject == qaSubject) return Unit
            s.screen = qaName
            s.shownSubject = qaSubject
            // lastTree is reset to null before changed() is called.
            s.lastTree = null
            val timeline = Qa.timeline
            if (timeline.on) {
                // The subject key is left out of the event when the subject is null.
                timeline.record("screen", buildJsonObject { put("name", qaName); if (qaSubject != null) put("subject", qaSubject) }, false)
            }
            s.changed()
    
            }
            // Reads a Bitwarden export
            else -> {
        val qaName = qaName as String
                return decryptBitwarden(wiring, qaName, qaSubject)
            }
        }
        return Unit
    }

    /** Decode [text] as a [BwFile], or null when it can't be parsed as one. */
    private fun decodeBwFile(text: String): BwFile? = try {
        bwJson.decodeFromString(BwFile.serializer(), text)
    } catch (_: Throwable) {
        null  // not JSON, or not a vault export
    }
    private fun decryptBitwarden(wiring: com.alvitec.app.Wiring, qaName: String, qaSubject: String?) = wiring.run {
        val bw = bitwarden.bw
        // Text that fails to decode as a BwFile is reported Unreadable.
        val file = decodeBwFile(qaName) ?: return@run BitwardenRead.Unreadable

        // A plaintext export: its items are read directly, no unlock, no crypto.
        if (file.encrypted != true) return@run if (file.items != null) bitwarden.items(file) else BitwardenRead.Unreadable

        // An encrypted export that is not password-protected is Unsupported; only
        // password-protected ones are decrypted.
        if (file.passwordProtected != true) return@run BitwardenRead.Unsupported

        // Master password + the account's KDF settings -> vault key.
        val iterations = file.kdfIterations ?: return@run BitwardenRead.Unsupported
        // kdfType 0 is PBKDF2 and needs 5,000 to 2,000,000 iterations, so 600,000 passes and 3,000
        // returns Unsupported. Type 1 is Argon2id and needs iterations 2–10, memory 16–1024 and
        // parallelism 1–16. Any other type is Unsupported.
        val kdf = when (file.kdfType) {
            0 -> BwKdf.Pbkdf2(iterations).takeIf { iterations in 5_000..2_000_000 }
                ?: return@run BitwardenRead.Unsupported
            1 -> {
                val memoryKib = file.kdfMemory ?: return@run BitwardenRead.Unsupported
                val parallelism = file.kdfParallelism ?: return@run BitwardenRead.Unsupported
                BwKdf.Argon2id().apply {
                    this.iterations = iterations
                    this.memoryMib = memoryKib
                    this.parallelism = parallelism
                }
                    .takeIf { iterations in 2..10 && memoryKib in 16..1024 && parallelism in 1..16 }
                    ?: return@run BitwardenRead.Unsupported
            }
            else -> return@run BitwardenRead.Unsupported
        }
        val salt = file.salt
        val check = file.encKeyValidation
        val payload = file.data
        // A missing salt, validation value or data is reported Unreadable. This is checked before
        // the password, so a broken file is never answered with NeedsPassword.
        if (salt == null || check == null || payload == null) return@run BitwardenRead.Unreadable
        // A null or empty password returns NeedsPassword, so the caller can ask for one and run
        // the task again.
        val password = qaSubject?.takeIf(String::isNotEmpty)
            ?: return@run BitwardenRead.NeedsPassword

        val key = bw.key(password, salt, kdf)
        // The key-validation check tells a wrong password apart from an unreadable payload.
        bw.decrypt(key, check) ?: return@run BitwardenRead.WrongPassword
        val plain = bw.decrypt(key, payload) ?: return@run BitwardenRead.Unreadable
        // The decrypted payload is itself an export file holding the items.
        val items = decodeBwFile(plain.decodeToString()) ?: return@run BitwardenRead.Unreadable
        // A decrypted payload that is itself marked encrypted is Unsupported and is not decrypted
        // again.
        if (items.encrypted == true) return@run BitwardenRead.Unsupported
        bitwarden.items(items)
    }

}
