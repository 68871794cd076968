/*
 * Draws one small icon or a progress spinner, chosen by classId, using colours from a shared
 * ColorScheme. invoke takes the Composer and change flags and passes them into the composable
 * content, so every case is rendered inside the caller's composition.
 */
package com.alvitec.app.ui.kit

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.Symbol

class WorkLambda3(
  private val classId: Int,
) : (Any?, Any?) -> Any? {
  /**
   * scheme must be assigned before the first invoke. Reading it earlier throws
   * UninitializedPropertyAccessException.
   */
  lateinit var scheme: ColorScheme

  // The cases run through the compiled (Composer, changed) form of this lambda.
  private val content: @Composable () -> Unit = { Content() }

  override operator fun invoke(p1: Any?, p2: Any?): Any? {
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(p1 as Composer, p2 as Int)
    return Unit
  }

  @Composable
  private fun Content() {
    when (classId) {
      0 -> {
        // A 20 dp spinner with a 2 dp stroke in the primary colour.
        CircularProgressIndicator(modifier = Modifier.size(size = 20.dp), color = scheme.primary, strokeWidth = 2.dp)
      }

      1 -> {
        Symbol("close", color = scheme.inverseOnSurface, size = 20.dp)
      }

      2 -> {
        KitGlyph("close", tint = scheme.inverseOnSurface, size = 20.dp)
      }

      3 -> {
        Symbol("notes", color = scheme.onSurfaceVariant)
      }

      else -> {
        // classId 4 and every value not matched above draw this icon.
        Symbol("close", color = scheme.onSurfaceVariant)
      }
    }
  }
}
