/*
 * Each instance routes one value into Organize for key on classId: 0 sends text to ask, while 1
 * and other values save a copy of the work state with round or you replaced.
 */
package com.alvitec.app.ui

import com.alvitec.core.trails.Organize
import com.alvitec.core.vault.Round

// Runs one of several one-argument Organize callbacks, picked by classId.
class LiveOrganizeLambda7(val classId: Int) : (Any?) -> Unit {
  lateinit var organize: Organize
  lateinit var key: String
  
  override fun invoke(p1: Any?) {
    when (classId) {
      0 -> {
        val text = p1 as String
        organize.ask(key, text)
      }
      1 -> {
        val round = p1 as Round
        // Nothing is saved when work(key) returns null.
        organize.work(key)?.let { organize.save(it.copy(round = round), key) }
      }
      else -> {
        val you = p1 as String
        organize.work(key)?.let { organize.save(it.copy(you = you), key) }
      }
    }
  }
}
