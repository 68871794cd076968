/*
 * Continuation state for the suspending QaQueueDb.controls call, which keeps the resumed result
 * and re-enters controls with itself as the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.alvitec.app.voice

import com.alvitec.app.qa.QaQueueDb
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl

class AskWiringKnowingControls(db: QaQueueDb, completion: ContinuationImpl) : ContinuationImpl(completion)  {
  @JvmField
  var label: Int = 0

  @JvmField
  val db: QaQueueDb

  @JvmField
  var result: Any? = null

  override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result.value
    // The sign bit tells controls that it is being resumed
    label = label or Int.MIN_VALUE
    // Returns COROUTINE_SUSPENDED if controls suspends again, and its final value otherwise.
    return db::controls.startCoroutineUninterceptedOrReturn(null, this)
  }

  init {
    this.db = db
  }
}
