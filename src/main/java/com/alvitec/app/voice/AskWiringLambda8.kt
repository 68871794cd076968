/*
 * Returns, by classId, either the taskWork of the held Wiring (0) or its sheetPart tags cast to
 * Sheet (others).
 */
package com.alvitec.app.voice

import com.alvitec.app.Wiring
import com.alvitec.core.sheet.Sheet

class AskWiringLambda8(private val classId: Int) : () -> Any? {
  @JvmField
  var wiring: Any? = null

  override operator fun invoke(): Any? = when (classId) {
    0 -> (wiring as Any as Wiring).taskWork
    else -> (wiring as Any as Wiring).sheetPart.tags as Sheet
  }
}
