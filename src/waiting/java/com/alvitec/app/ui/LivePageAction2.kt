/*
 * Handles a tap whose meaning depends on what is showing: a task line needing input opens its
 * sheet, any other task line is stopped, a translated page reverts, and a failed translation is
 * retried.
 */
package com.alvitec.app.ui

import com.alvitec.app.Wiring
import com.alvitec.core.browser.Tab
import com.alvitec.core.shell.TaskLine
import com.alvitec.core.translate.Translation
import kotlinx.coroutines.flow.update

class LivePageAction2(val line: TaskLine?, val parts: ShellParts?,
  val translated: Boolean, val wiring: Wiring?, val tab: Tab?,
  val translation: Translation?) : () -> Unit {
  override fun invoke() {
    val manager = parts!!.tasks
    val translator = wiring!!.translator
    // Task lines take priority over translation state; parts and wiring must be non-null even when
    // no branch applies, because both are read first.
    when {
      line?.needs != null -> manager.showSheet(line.id)
      line != null -> manager.stop(line.id)
      translated -> translator.original(tab!!)
      translation?.failed == true -> {
        // Retry a failed translation: bump the running session, or start a new one.
        val session = translator.sessions[tab!!.id]
        val more = session?.more
        if (more != null) more.update { it + 1 } else translator.translate(tab, true)
      }
    }
  }
}
