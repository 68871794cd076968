/*
 * Renders a title line and, when secondaryText is non-null, a second line in the theme's bodySmall
 * style beneath it. The component's settings are fixed when it is created, and the composer and
 * change flags are supplied on each invoke. Each branch opens its own replace group and closes it
 * with end(false), so the group structure matches whichever path ran.
 */
package com.alvitec.app.ui.kit

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MaterialThemeKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.GapComposer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle

import com.alvitec.app.ui.theme.TypeKt

class ExternalSyntheticLambda35(
    private val text: String,
    private val style: TextStyle?,
    private val scheme: ColorScheme,
    private val color: Color,
    private val maxLines: Int,
    private val secondaryText: String?,
    private val secondaryColor: Color,
    private val secondaryMaxLines: Int
) : (GapComposer, Int) -> Unit {
    override fun invoke(composer: GapComposer, flags: Int) {
        // The body runs only when shouldExecute accepts both flag tests. The second test, (flags
        // and 3) != 2, is false for flags 2 and true for flags 3.
        if (composer.shouldExecute((flags and 3) != 2, flags and 1)) {
            val string = AnnotatedString(this.text)
            // Falls back to the theme's row style when no style was given
            var textStyle = this.style
            if (textStyle == null) {
                // The two style branches use distinct group keys, so the composer can tell which
                // branch produced the slots inside.
                composer.startReplaceGroup(-740046351)
                textStyle = TypeKt.getRow(
                    (composer.consume(MaterialThemeKt._localMaterialTheme) as MaterialTheme.Values).typography
                )
            } else {
                composer.startReplaceGroup(-740047560)
            }
            composer.end(false)
            // A color equal to Color.Unspecified means no color was given, so the title falls back
            // to the scheme's onSurface.
            val unspecified = Color.Unspecified
            TextKt.Text_Z58ophY(
                string, null, if (this.color == unspecified) this.scheme.onSurface else this.color, 0L, 0L, 0L, 2,
                false, this.maxLines, 0, null, null, textStyle, composer, 0, 384, 241658
            )
            val secondary = if (this.secondaryText != null) AnnotatedString(this.secondaryText) else null
            if (secondary != null) {
                composer.startReplaceGroup(-1466133787)
                val bodySmall =
                    (composer.consume(MaterialThemeKt._localMaterialTheme) as MaterialTheme.Values).typography.bodySmall
                TextKt.Text_Z58ophY(
                    secondary, null,
                    if (this.secondaryColor != unspecified) this.secondaryColor else this.scheme.onSurfaceVariant,
                    0L, 0L, 0L, 2, false, this.secondaryMaxLines, 0, null, null, bodySmall, composer, 0, 384, 241594
                )
                composer.end(false)
            } else {
                // An empty group is still opened and closed, so this branch has a group just as
                // the drawing branch does.
                composer.startReplaceGroup(-1465811852)
                composer.end(false)
            }
        } else {
            // Skipping leaves the texts emitted on the previous pass in place.
            composer.skipToGroupEnd()
        }
    }
}
