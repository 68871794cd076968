/*
 * The vault's unlock prompt: the system biometric or device-credential prompt, bridged into a
 * coroutine through BiometricCallback, so cancelling the caller also dismisses the prompt. A
 * passed prompt opens the vault key's 300-second use window in the Keystore.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.alvitec.app.vault

import android.app.KeyguardManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import com.alvitec.core.vault.Auth
import kotlinx.coroutines.CancellableContinuationImpl
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Prompt with [reason] as the title and report how it ended. With [screenLock] (the retry after a
 * failed fingerprint) only the device credential is offered; otherwise strong biometrics or the
 * device credential.
 */
suspend fun KeystoreVaultKeys.unlock(reason: String, screenLock: Boolean): Auth {
    // Without a screen lock there is no credential to fall back on.
    if (!context.getSystemService(KeyguardManager::class.java)!!.isDeviceSecure) {
        return Auth.Failed().apply { text = "Passwords need a screen lock"; this.screenLock = false }
    }
    // The key is checked, or made, before the prompt, so a prompt never opens a missing key.
    liveKey()
    return suspendCancellableCoroutine { cont ->
        val signal = CancellationSignal()
        cont.invokeOnCancellation { signal.cancel() }
        BiometricPrompt.Builder(context).setTitle(reason).setAllowedAuthenticators(
            if (screenLock) BiometricManager.Authenticators.DEVICE_CREDENTIAL
            else BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL,
        ).build().authenticate(signal, context.mainExecutor, BiometricCallback(cont as CancellableContinuationImpl<*>, screenLock))
    }
}
