/*
 * The vault's unlock prompt (KeystoreVaultKeys.unlock runs it): a screen-lock check followed by a
 * system biometric or device-credential prompt, bridged into a coroutine, so cancelling the caller
 * also cancels the prompt.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.alvitec.app.video

import android.app.KeyguardManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import com.alvitec.app.vault.KeystoreVaultKeys
import com.alvitec.app.vault.BiometricCallback
import com.alvitec.core.vault.Auth
import kotlinx.coroutines.CancellableContinuationImpl
import kotlinx.coroutines.suspendCancellableCoroutine

object VideoDownloaderEnd {

    /**
     * Suspends until BiometricCallback, which is handed the continuation and screenLock,
     * reports the outcome. With screenLock true only the device credential is offered; otherwise
     * strong biometrics or the device credential are offered.
     */
    internal suspend fun authenticate(
        keys: KeystoreVaultKeys,
        title: String,
        screenLock: Boolean,
    ): Auth {
        val context = keys.context
        // Without a screen lock there is no credential to fall back on
        if (context.getSystemService(KeyguardManager::class.java)?.isDeviceSecure != true)
            return Auth.Failed().apply { text = "Passwords need a screen lock"; this.screenLock = false }
        // liveKey runs before the prompt is built, so anything it throws ends the call without
        // showing a prompt.
        keys.liveKey()
        return suspendCancellableCoroutine { cont ->
            val signal = CancellationSignal()
            // Cancelling the coroutine cancels the signal, which dismisses the system prompt.
            cont.invokeOnCancellation { signal.cancel() }
            BiometricPrompt.Builder(context).setTitle(title).setAllowedAuthenticators(
                    if (screenLock) BiometricManager.Authenticators.DEVICE_CREDENTIAL
                    else BiometricManager.Authenticators.BIOMETRIC_STRONG or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL).build()
                .authenticate(signal, context.mainExecutor,
                    BiometricCallback(cont as CancellableContinuationImpl<*>, screenLock))
        }
    }

}
