/*
 * Answers Credential Manager's begin requests. A create request gets a single entry that opens the
 * credential activity, labeled with the passkey account or the app name. A get request is served
 * on a coroutine: it first checks whether the vault is closed, then turns each requested option
 * into entries and returns them all in one response. Clear requests succeed without any change.
 */
package com.alvitec.app.vault.provider

import android.app.PendingIntent
import android.content.Intent
import android.os.CancellationSignal
import android.os.OutcomeReceiver

import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnknownException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.provider.BeginCreateCredentialRequest
import androidx.credentials.provider.BeginCreateCredentialResponse
import androidx.credentials.provider.BeginCreatePasswordCredentialRequest
import androidx.credentials.provider.BeginCreatePublicKeyCredentialRequest
import androidx.credentials.provider.BeginGetCredentialRequest
import androidx.credentials.provider.BeginGetCredentialResponse
import androidx.credentials.provider.BeginGetCustomCredentialOption
import androidx.credentials.provider.BeginGetPasswordOption
import androidx.credentials.provider.BeginGetPublicKeyCredentialOption
import androidx.credentials.provider.CreateEntry
import androidx.credentials.provider.CredentialProviderService
import androidx.credentials.provider.CustomCredentialEntry
import androidx.credentials.provider.PasswordCredentialEntry
import androidx.credentials.provider.PublicKeyCredentialEntry
import androidx.credentials.provider.ProviderClearCredentialStateRequest

import com.alvitec.app.wiring
import com.alvitec.browser.R
import com.alvitec.core.vault.Passkeys

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Credential Manager provider: offers the vault's passwords and passkeys to the asking app. Every entry
 * hands off to the credential activity, where the user decides. */
class AlviTecCredentials : CredentialProviderService() {
    /**
     * Every entry uses request code 0, so the identifier action:item keeps the pending intents
     * distinct, and FLAG_UPDATE_CURRENT replaces only one with the same action and item. A null
     * item gives com.alvitec.credentials.LOGIN: with nothing after the colon. The intent stays
     * mutable so the system can add the request to it before launch.
     */
    fun entryIntent(action: String, item: String?): PendingIntent = PendingIntent.getActivity(this,
        0,
        Intent(this, CredentialActivity::class.java).setAction(action).setIdentifier("$action:${item.orEmpty()}")
            .putExtra("item", item),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
    )

    override fun onBeginCreateCredentialRequest(
        request: BeginCreateCredentialRequest,
        signal: CancellationSignal, callback: OutcomeReceiver<BeginCreateCredentialResponse, CreateCredentialException>,
    ) {
        // Account shown on the entry: the passkey's account for the asking origin, or the app's name for a password.
        val site = when (request) {
            is BeginCreatePasswordCredentialRequest -> getString(R.string.app_name)
            is BeginCreatePublicKeyCredentialRequest -> runCatching {
                // Any failure while parsing or building the creation, or a null account, ends in
                // CreateCredentialUnknownException instead of an entry.
                Passkeys.creation(
                    request.callingAppInfo?.let { of(this, it).origin },
                    Passkeys.parse(request.requestJson),
                ).account
            }.getOrNull() ?: return callback.onError(CreateCredentialUnknownException("Unreadable passkey request"))
            else -> return callback.onResult(BeginCreateCredentialResponse())
        }
        // The create entry carries no item, so the activity receives only the action.
        val pending = entryIntent("com.alvitec.credentials.CREATE", null)
        callback.onResult(
            BeginCreateCredentialResponse(
                createEntries = listOf(CreateEntry(site, pending)),
            ),
        )
    }

    override fun onBeginGetCredentialRequest(
        request: BeginGetCredentialRequest,
        signal: CancellationSignal, callback: OutcomeReceiver<BeginGetCredentialResponse, GetCredentialException>,
    ) {
        val call = request.callingAppInfo
        // Without the caller's info there is no origin to match, so the answer is an empty
        // response rather than an error.
        if (call == null) return callback.onResult(
            BeginGetCredentialResponse(emptyList(), emptyList(), emptyList()),
        )
        // The lookup runs on the IO dispatcher and answers the callback from there. The job is
        // kept so that cancellation can stop it.
        val job = wiring.scope.launch(Dispatchers.IO) {
            // Unlock intent, offered for custom options while the vault is closed.
            val net = if ((request.beginGetCredentialOptions.any { it is BeginGetPasswordOption } ||
                    request.beginGetCredentialOptions.any { it is BeginGetPublicKeyCredentialOption } ||
                    request.beginGetCredentialOptions.any { it is BeginGetCustomCredentialOption }) &&
                !wiring.vault.unlocked()
            ) {
                // Built whenever the vault is closed; only custom options use it. Rows of
                // passwords and passkeys unlock in the credential activity instead.
                entryIntent("com.alvitec.credentials.UNLOCK", null)
            } else {
                null
            }
            val caller = of(this@AlviTecCredentials, call)
            // flatMap joins each option's list into one list in option order. Each entry's item is
            // the vault item the credential activity answers with.
            val entries = request.beginGetCredentialOptions.flatMap { option ->
                when (option) {
                    is BeginGetPasswordOption -> {
                        // The logins with a password for the asking site, one row each; the allowed
                        // user ids, when the app names some, keep only those usernames.
                        val site = caller.site
                        passwords(wiring.vault, site, option.allowedUserIds).map { meta ->
                            PasswordCredentialEntry.Builder(this@AlviTecCredentials, meta.username.ifBlank { meta.title },
                                entryIntent("com.alvitec.credentials.LOGIN", meta.id), option)
                                .setDisplayName(meta.title).build()
                        }
                    }

                    // The logins holding a passkey for the relying party, one row each.
                    is BeginGetPublicKeyCredentialOption -> runCatching {
                        passkeys(wiring.vault, Passkeys.assertion(option.requestJson, caller.origin).rpId)
                    }.getOrDefault(emptyList()).map { meta ->
                        PublicKeyCredentialEntry.Builder(this@AlviTecCredentials, meta.username.ifBlank { meta.title },
                            entryIntent("com.alvitec.credentials.PASSKEY", meta.id), option)
                            .setDisplayName(meta.title).build()
                    }

                    // An unrecognized custom credential only gets the unlock entry while the vault is closed;
                    // no entry is offered that cannot be honored.
                    is BeginGetCustomCredentialOption -> net?.let{
                        // The unlock intent is used as this entry's pending intent.
                        listOf(
                            CustomCredentialEntry.Builder(
                                this@AlviTecCredentials,
                                option.type,
                                getString(R.string.app_name),
                                net,
                                option,
                            ).build(),
                        )
                    } ?: emptyList()

                    else -> emptyList()
                }
            }
            // Only credential entries are returned; the action list and the authentication action
            // list are empty.
            callback.onResult(BeginGetCredentialResponse(entries, emptyList(), emptyList()))
        }
        // Cancelling the request cancels the launched coroutine.
        signal.setOnCancelListener {job.cancel()}
    }

    /**
     * Acknowledges the clear request at once without touching the vault.
     */
    override fun onClearCredentialStateRequest(
        request: ProviderClearCredentialStateRequest, signal: CancellationSignal,
        callback: OutcomeReceiver<Void?, ClearCredentialException>,
    ) = callback.onResult(null)
}
