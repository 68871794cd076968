/*
 * Supplies three row-content bodies, each drawing one label of a LineState in the theme's
 * labelLarge style. Ids 0 and 1 both draw the action text in the scheme's inversePrimary color,
 * and any other id draws the dismiss text in inverseOnSurface. state and scheme are lateinit and
 * must be set before invoke. The first argument is never read; the composer and change bits arrive
 * second and third.
 */
package com.alvitec.app.ui.kit

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MaterialThemeKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.GapComposer
import androidx.compose.ui.text.TextStyle

/**
 * Row content drawing a line's action (0, 1) or dismiss (else) label, picked by [classId].
 */
class SurfacesLambda7(val classId: Int) : (Any?, Any?, Any?) -> Any {
    lateinit var state: LineState
    lateinit var scheme: ColorScheme

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any {
        when (this.classId) {
            0 -> {
                val state = state
                val scheme = scheme
                val composer = p2 as GapComposer
                val changed = p3 as Int
                // The text is drawn unless the change bits let the composer skip, in which case
                // skipToGroupEnd keeps the previous text.
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    val action = state.action
                    // The style is read from the current MaterialTheme through its composition
                    // local each time the body runs, so a theme change above is picked up.
                    val labelLarge: TextStyle =
                        (composer.consume(MaterialThemeKt._localMaterialTheme) as MaterialTheme.Values).typography.labelLarge
                    TextKt.Text_Nvy7gAk(
                        action, null, scheme.inversePrimary, 0L, 0L, null, 0L, 2, false, 1, 0,
                        labelLarge, composer, 0, 24960, 110586
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            1 -> {
                val state = state
                val scheme = scheme
                val composer = p2 as GapComposer
                val changed = p3 as Int
                // This case is identical to case 0, so ids 0 and 1 render the same label.
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    val action = state.action
                    val labelLarge: TextStyle =
                        (composer.consume(MaterialThemeKt._localMaterialTheme) as MaterialTheme.Values).typography.labelLarge
                    TextKt.Text_Nvy7gAk(
                        action, null, scheme.inversePrimary, 0L, 0L, null, 0L, 2, false, 1, 0,
                        labelLarge, composer, 0, 24960, 110586
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                val state = state
                val scheme = scheme
                val composer = p2 as GapComposer
                val changed = p3 as Int
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    // Follows the same shape as the action cases, but with the dismiss string, a
                    // different color and different trailing flag arguments.
                    val dismiss = state.dismiss
                    val labelLarge: TextStyle =
                        (composer.consume(MaterialThemeKt._localMaterialTheme) as MaterialTheme.Values).typography.labelLarge
                    TextKt.Text_Nvy7gAk(
                        dismiss, null, scheme.inverseOnSurface, 0L, 0L, null, 0L, 0, false, 1, 0,
                        labelLarge, composer, 0, 24576, 114682
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
