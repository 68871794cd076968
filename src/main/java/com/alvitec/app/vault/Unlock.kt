/*
 * The vault's unlock prompt under the name Vault calls it by: VideoDownloaderEnd.authenticate
 * (the system biometric or device-credential prompt, bridged into a coroutine through
 * BiometricCallback). A passed prompt opens the vault key's 300-second use window
 * in the Keystore.
 */
package com.alvitec.app.vault

import com.alvitec.app.video.VideoDownloaderEnd
import com.alvitec.core.vault.Auth

/**
 * Prompt with [reason] as the title and report how it ended. With [screenLock] (the retry after a
 * failed fingerprint) only the device credential is offered; otherwise strong biometrics or the
 * device credential.
 */
suspend fun KeystoreVaultKeys.unlock(reason: String, screenLock: Boolean): Auth =
    VideoDownloaderEnd.authenticate(this, reason, screenLock)
