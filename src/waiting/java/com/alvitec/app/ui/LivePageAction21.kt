/*
 * Drives a ShellSheetState by classId: cases 0 to 3 show the Things stop and tolerate a null
 * state, 4 returns showing, 5 closes the sheet, and others return thingsH.
 */
package com.alvitec.app.ui

import com.alvitec.app.ui.kit.SheetStop
import com.alvitec.app.ui.kit.ShellSheetState

class LivePageAction21(var state: ShellSheetState?, val classId: Int) : () -> Any? {
  constructor(classId: Int) : this(null, classId)

  override fun invoke(): Any? {
    return when (classId) {
      0 -> {
        state?.show(SheetStop.Things)
        Unit
      }
      1 -> {
        state?.show(SheetStop.Things)
        Unit
      }
      2 -> {
        state?.show(SheetStop.Things)
        Unit
      }
      3 -> {
        state?.show(SheetStop.Things)
        Unit
      }
      // From case 4 on, state must be non-null.
      4 -> state!!.showing
      5 -> {
        state!!.show(SheetStop.Closed)
        Unit
      }
      else -> state!!.thingsH
    }
  }
}
