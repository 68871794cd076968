/*
 * Runs one of three tab actions chosen by classId: 0 collapses the tab, 1 steps its live view by
 * one, others reload it.
 */
package com.alvitec.app.ui

import com.alvitec.core.browser.Tab

class LivePageAction0 private constructor(var tab: Tab?, val classId: Int) : () -> Unit {
  constructor(tab: Tab) : this(tab, 0)
  constructor(classId: Int) : this(null, classId)

  override fun invoke() {
    val tab = tab!!
    when (classId) {
      0 -> tab.collapse(true)
      1 -> tab.env.live(tab).step(1)
      else -> tab.reload()
    }
  }
}
