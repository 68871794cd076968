/*
 * Reports whether the vault holds a matching passkey. It opens each entry that Offers.passkeys
 * returns for the host and looks for a passkey whose rpId equals the host and whose credential id
 * is in the stores' set.
 */
package com.alvitec.app.browser

import com.alvitec.app.Stores
import com.alvitec.app.vault.provider.CredentialActivity
import com.alvitec.app.vault.provider.passkeys
import com.alvitec.app.wiring

class PasskeyCheckLambda(
    private val activity: CredentialActivity,
    private val stores: Stores
) : suspend () -> Boolean {

    override suspend fun invoke(): Boolean {
        val vault = activity.wiring.vault
        val host = stores.executorServiceOrNull as String
        return passkeys(vault, host).any { meta ->
            activity.wiring.vault.open(meta.id).passkeys.any {
                it.rpId == host && it.credentialId in stores.runningSyncCalls as Set<*>
            }
        }
    }
}
