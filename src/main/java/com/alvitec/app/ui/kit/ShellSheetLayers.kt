/*
 * Composes one of two sheet layers, chosen by kind. Kind 0 shows the things slot through effect
 * kind 3, so it grows more transparent as amount rises, and only when the slot exists and the
 * layer is Things or Both. Any other kind lays content out in a wrapping row with 8 dp gaps
 * between items and amount dp gaps between rows.
 */
package com.alvitec.app.ui.kit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalLayoutApi::class)
internal class ShellSheetLayers(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
    private val amount: Float,
) {
    @Composable
    operator fun invoke() {
        when (kind) {
            0 -> {
                // first and second are untyped, so kind 0 needs a nullable composable and a
                // SheetLayer, or the casts throw.
                @Suppress("UNCHECKED_CAST")
                val things = first as (@Composable () -> Unit)?
                val layer = second as SheetLayer
                if (things != null && (layer == SheetLayer.Things || layer == SheetLayer.Both)) {
                    Box(
                        Modifier.graphicsLayer { ShellSheetEffects(3, amount)(this) },
                        Alignment.TopStart,
                    ) {
                        things()
                    }
                }
            }
            else -> {
                val direction = first as LayoutDirection
                @Suppress("UNCHECKED_CAST")
                val content = second as (@Composable () -> Unit)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(amount.dp),
                ) {
                    // The provider sits inside the FlowRow, so the row orders its items by the
                    // surrounding direction and only the content reads direction.
                    CompositionLocalProvider(LocalLayoutDirection provides direction) {
                        content()
                    }
                }
            }
        }
    }
}
