/*
 * Holds the saved state of a suspended fill call: the step label, text, tab, result, item lists
 * and iterator. A resumption reads these fields back.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.alvitec.core.vault

import com.alvitec.app.Records
import com.alvitec.core.browser.BrowserToolException
import com.alvitec.core.browser.Tab

import kotlin.coroutines.jvm.internal.ContinuationImpl


/** Saved state of the suspending `fill` call between resumptions. */
class FillContinuation(
  @JvmField val outer: Records,
  completion: ContinuationImpl?,
) : ContinuationImpl(completion) {
  @JvmField var label = 0
  @JvmField var text: String? = null
  @JvmField var tab: Tab? = null
  @JvmField var result: Any? = null
  @JvmField var items: List<Map<String, Any?>>? = null
  @JvmField var list: List<Map<String, Any?>>? = null
  @JvmField var iterator: Iterator<Map<String, Any?>>? = null
  @JvmField var rest: List<Map<String, Any?>>? = null

  @Throws(BrowserToolException::class)
  public override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result
    // Setting the sign bit marks this object as a resumption rather than a fresh call.
    label = label or Integer.MIN_VALUE
    // Re-enters fill with this object. The other arguments are null because the state lives in
    // these fields.
    return outer.fill(null, null, null, this)
  }
}
