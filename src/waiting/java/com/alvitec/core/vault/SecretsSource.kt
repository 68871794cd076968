/*
 * Picks one of two secret lookups by classId, reading owner and target as the caller set them.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.alvitec.core.vault

import com.alvitec.app.Records
import com.alvitec.app.Wiring

import java.io.Serializable

import kotlin.coroutines.jvm.internal.ContinuationImpl


/** Where secrets come from: an open request (id 0) or the app's vault, unlocked if needed. */
class SecretsSource(@JvmField val classId: Int) {
  @JvmField var owner: Serializable? = null
  @JvmField var target: Any? = null

  /**
   * Ids other than 0 use only the first entry of owner as an array, so an empty array throws
   * ArrayIndexOutOfBoundsException.
   */
  fun secrets(name: String, continuation: ContinuationImpl): Any? =
    when (classId) {
      // Id 0 opens name on the Records, with owner as an optional string.
      0 -> (target as Records).open(name, owner as String?)
      else -> (target as Wiring).vault.openOrUnlock(name, (owner as Array<String>)[0], continuation)
    }
}
