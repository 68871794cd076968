/*
 * Turns off one of two settings chosen by classId, 0 for the direct notice and otherwise direct
 * commands, writing "off" to storage, mirroring false into the live value and clearing direct.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.MutableState
import com.alvitec.app.Wiring

class RootFunction42(val classId: Int) : Function0<Unit> {
  lateinit var wiring: Wiring
  lateinit var direct: MutableState<Any?>
  override operator fun invoke() {
      when (classId) {
    0 -> {
        wiring.settings.put("direct_notice", "off")
        wiring.settings.directNoticeValue.value = false
        direct.value = null
    }
    else -> {
        wiring.settings.put("direct_commands", "off")
        wiring.settings.directValue.value = false
        direct.value = null
    }
  }
  }
}
