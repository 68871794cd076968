/*
 * Returns the current over value of the ShellRequests held in requests; every classId takes the
 * same path.
 */
package com.alvitec.app.voice

import com.alvitec.app.ui.ShellRequests

class AskWiringLambda4(private val classId: Int) : () -> Any? {
  @JvmField
  var requests: Any? = null

  override operator fun invoke(): Any? = when (classId) {
    0 -> (requests as Any as ShellRequests).over.value
    else -> (requests as Any as ShellRequests).over.value
  }
}
