/*
 * A one-argument callback that resets speakLine by classId, to false for 0 and to null otherwise,
 * then passes the text of a non-null LineState to say with the scope and snackbar.
 */
package com.alvitec.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.alvitec.app.ui.kit.LineState
import kotlinx.coroutines.CoroutineScope

class RootFunction44(val classId: Int) : Function1<Any?, Unit> {
  lateinit var speakLine: MutableState<Any?>
  lateinit var scope: CoroutineScope
  lateinit var snackbar: SnackbarHostState
  override operator fun invoke(line: Any?) {
      val spoken = line as LineState?
      when (classId) {
    0 -> {
        speakLine.value = false
        if (spoken != null) say(scope, snackbar, spoken.text)
    }
    else -> {
        speakLine.value = null
        if (spoken != null) {
            say(scope, snackbar, spoken.text)
        }
    }
  }
  }
}
