/*
 * Picks one of two secret lookups by classId, reading owner and target as the caller set them.
 * The shell's fills and sign-ins hand it to Filler under the name VaultSource.
 */
package com.alvitec.core.vault

import com.alvitec.app.Records
import com.alvitec.app.Wiring

import java.io.Serializable


/** The source of secrets the shell's fills and sign-ins use. */
typealias VaultSource = SecretsSource

/** The same source, as the fill strip's compiled lambdas name it. */
typealias VaultToolsSource1 = SecretsSource

/** The same source, as the sign-in action names it. */
typealias `VaultTools$source$1` = SecretsSource

/** Where secrets come from: an open request (id 0) or the app's vault, unlocked if needed. */
class SecretsSource(@JvmField val classId: Int) : SecretSource {
  @JvmField var owner: Serializable? = null
  @JvmField var target: Any? = null

  /**
   * Ids other than 0 use only the first entry of owner as an array, the reason the unlock prompt
   * shows, so an empty array throws ArrayIndexOutOfBoundsException.
   */
  override suspend fun secrets(id: String): Secrets? =
    when (classId) {
      // Id 0 opens id on the Records, with owner as an optional string.
      0 -> (target as Records).open(id, owner as String?)
      else -> (target as Wiring).vault.openOrUnlock(id, (owner as Array<String>)[0])
    }
}
