/*
 * Keeps a suspended signIn call's step label and password between resumptions, and re-enters
 * signIn each time it resumes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.alvitec.core.vault

import com.alvitec.app.Records
import com.alvitec.core.browser.BrowserToolException

import kotlin.coroutines.jvm.internal.ContinuationImpl


/** Saved state of the suspending `signIn` call between resumptions. */
class SignInContinuation(
  @JvmField val outer: Records,
  completion: ContinuationImpl?,
) : ContinuationImpl(completion) {
  @JvmField var label = 0
  @JvmField var password: String? = null
  @JvmField var result: Any? = null

  @Throws(BrowserToolException::class)
  public override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result
    // Setting the sign bit flags this object as a resumption rather than a new call.
    label = label or Integer.MIN_VALUE
    return outer.signIn(null, null, null, null, this)
  }
}
