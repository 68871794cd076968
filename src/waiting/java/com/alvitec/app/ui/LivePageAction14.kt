/*
 * Composable content lambda whose classId picks a body. Cases 0 and 1 render LivePage with the
 * stored wiring, tab, callbacks and text. Any other case draws a full-size LazyColumn with 72 dp
 * bottom padding, whose items come from a cached MemoryAction2 built around a PasswordEditState.
 * Fields are untyped and cast back in each case, so each case must read them in the order its
 * constructor stored them.
 */
package com.alvitec.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alvitec.app.Wiring
import com.alvitec.app.ui.screens.PasswordEditState
import com.alvitec.core.browser.Tab
import com.alvitec.core.memory.MemoryAction2

/**
 * Field meaning depends on classId: for example, primary is a Wiring in cases 0 and 1 but a
 * two-argument handler otherwise.
 */
class LivePageAction14 private constructor(var primary: Any?, var secondary: Any?, var action: (() -> Unit)?,
  var otherAction: (() -> Unit)?, var callback: ((Any?) -> Unit)?, var payload: Any?,
  var handler: Function<*>?, var otherHandler: Function<*>?, val classId: Int) : (Composer, Int) -> Unit {
  constructor(wiring: Wiring, tab: Tab, action: () -> Unit, otherAction: () -> Unit, callback: (Any?) -> Unit,
    text: String, handler: () -> Unit, otherHandler: () -> Unit, changed: Int, classId: Int) :
    this(wiring, tab, action, otherAction, callback, text, handler, otherHandler, classId)
  constructor() : this(null, null, null, null, null, null, null, null, 2)

  @Suppress("UNCHECKED_CAST")
  override fun invoke(c: Composer, i: Int) {
    when (classId) {
      0 -> {
        val wiring = primary as Wiring
        val tab = secondary as Tab
        val text = payload as String
        // Cases 0 and 1 make the same call, and the changed flags passed on come from a fixed
        // value rather than from i.
        LivePage(wiring, tab, action!!, otherAction!!, callback!!, text,
          handler as () -> Unit, otherHandler as () -> Unit, c, updateChangedFlags(14155785))
      }
      1 -> {
        val wiring = primary as Wiring
        val tab = secondary as Tab
        val text = payload as String
        LivePage(wiring, tab, action!!, otherAction!!, callback!!, text,
          handler as () -> Unit, otherHandler as () -> Unit, c, updateChangedFlags(14155785))
      }
      else -> {
        val pairHandler = primary as Function2<*, *, *>?
        val firstHandler = secondary as Function1<*, *>?
        val secondHandler = handler as Function1<*, *>?
        val thirdHandler = otherHandler as Function1<*, *>?
        val state = payload as PasswordEditState?
        val i1 = i and 1
        val i2 = (i and 3)
        if (c.shouldExecute(i2 != 2, i1)) {
          val modifier = Modifier.fillMaxSize()
          val padding = PaddingValues(bottom = 72.dp)
          // Rebuild the list content only when one of its inputs changed.
          val invalid = c.changedInstance(state) or c.changed(action) or c.changed(pairHandler) or
            c.changed(callback) or c.changed(firstHandler) or c.changed(secondHandler) or
            c.changed(thirdHandler) or c.changed(otherAction)
          // The content lambda is cached in the composer's slot and rebuilt only when an input
          // changed or nothing is cached yet, so recomposition does not allocate a new
          // MemoryAction2 each time.
          var content = c.rememberedValue()
          if (invalid || content == Composer.Empty) {
            content = MemoryAction2(state, action, thirdHandler, pairHandler, callback, firstHandler,
              secondHandler, otherAction, 2)
            c.updateRememberedValue(content)
          }
          LazyColumn(
            modifier = modifier,
            contentPadding = padding,
            content = content as LazyListScope.() -> Unit
          )
        } else {
          // Skipping leaves the previous list in place in the composition.
          c.skipToGroupEnd()
        }
      }
    }
  }
}
