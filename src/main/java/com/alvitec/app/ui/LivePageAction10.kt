/*
 * Runs one of two tab actions by classId. Case 0 sets the state to false, marks a failed shield
 * verdict as continued, stores that waiver for the page, optionally logs it to the Qa timeline,
 * then publishes it. Any other case toggles desktop mode from the TabState in state.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.MutableState
import com.alvitec.core.browser.Tab
import com.alvitec.core.browser.TabState
import com.alvitec.core.security.Shield
import com.alvitec.core.system.Qa
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class LivePageAction10 private constructor(var tab: Tab?, var state: MutableState<Any?>?, val classId: Int) :
  () -> Unit {
  constructor(tab: Tab, state: MutableState<Any?>) : this(tab, state, 0)
  constructor() : this(null, null, 1)

  override fun invoke() {
    when (classId) {
      0 -> {
        val tab = tab!!
        // Continue past a failed shield verdict for this tab.
        state!!.value = false
        // Only a Failed verdict can be continued; any other shield value ends here, with the state
        // already set to false.
        val shield = tab.current.value.shield as? Shield.Failed ?: return
        // An already continued verdict is left alone, so repeating the action changes nothing.
        if (shield.continued) return
        // The original reason is kept; only the continued flag flips.
        val spared = Shield.Failed(shield.reason, shield.safeBrowsing, true)
        // Remember the waiver per page: the flagged URL for a Safe Browsing
        // verdict, otherwise the page's site.
        (if (shield.safeBrowsing) tab.flagged
         else tab.env.site(tab.current.value.url))?.let { tab.continued[it] = spared }
        val timeline = Qa.timeline
        if (timeline.on) {
          timeline.record("page.shield", buildJsonObject {
            put("tab", tab.id)
            // Private tabs log only a flag, never the verdict text.
            if (tab.`private`) put("private", JsonPrimitive(true))
            else put("verdict", "continued past the warning")
          }, false)
        }
        // Replaces only the shield field of the current page state and keeps the rest.
        tab.current.update { it.copy(shield = spared) }
        // Let the engine proceed past the pending Safe Browsing verdict.
        if (shield.safeBrowsing) tab.engine?.answerSafeBrowsing(true)
      }
      else -> tab!!.desktop(!(state!!.value as TabState).desktop)
    }
  }
}
