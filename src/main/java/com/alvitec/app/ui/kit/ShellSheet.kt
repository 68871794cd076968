/*
 * Sets up the app's one sheet: reads the current density, fills the available space with a
 * constrained box, and hands the density, the state and the caller's slots to the lowered
 * SurfacesLambda39, which lays out and wires the sheet.
 */
package com.alvitec.app.ui.kit

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity

/**
 * Defaults to null, so code outside a provider sees no sheet; being static, a newly provided value
 * recomposes the whole subtree below it, not just its readers.
 */
val LocalShellSheet = staticCompositionLocalOf<ShellSheetState?> { null }

/**
 * One bottom sheet carrying the app's sections and the page matters. It moves between its
 * stops (see [SheetStop]), can be dragged, or sit closed.
 *
 * @param fixed passed on to the sheet state.
 * @param things the section shown on its own layer above the sheet; null when there's nothing
 * above to show.
 * @param content the AlviTec matters, given a callback that sets the sheet's form inset.
 * @param onPullUp fires on a held upward pull.
 */
@Composable
fun ShellSheet(
    state: ShellSheetState,
    fixed: Boolean,
    things: (@Composable () -> Unit)?,
    content: @Composable (inset: (Float) -> Unit) -> Unit,
    onPullUp: (() -> Unit)?,
) = with(LocalDensity.current) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The sheet's body for the measured space is the lowered SurfacesLambda39, run with the
        // current composer.
        val body = SurfacesLambda39(1)
        body.field0 = this@with
        body.field1 = fixed
        body.field2 = onPullUp
        body.field4 = state
        body.field5 = things
        body.field6 = content
        body(this, currentComposer, 0)
    }
}

/**
 * Kept as a bare Float, not a Dp, so the unit is given only by the trailing note.
 */
val HandleSpace = 26f // dp
