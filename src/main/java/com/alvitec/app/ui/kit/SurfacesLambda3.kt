/*
 * Builds composable slot lambdas from arguments, so each value is captured once and read when the
 * slot composes.
 */
package com.alvitec.app.ui.kit

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Shape
import com.alvitec.app.ui.PagePictures
import com.alvitec.app.ui.screens.PageState
import com.alvitec.app.ui.screens.PlacedMark

/**
 * Passes every argument through unchanged to TextFieldDefaults.Container; the lambda only captures
 * them.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal fun fieldContainer(
    enabled: Boolean,
    isError: Boolean,
    interactionSource: MutableInteractionSource,
    colors: TextFieldColors,
    shape: Shape
): @Composable () -> Unit = {
    TextFieldDefaults.Container(enabled, isError, interactionSource, colors = colors, shape = shape)
}

// Shows the placed mark only while it is visible, not suppressed and the progress has started.
internal fun placedMarkOverlay(
    state: PageState,
    pictures: PagePictures,
    visible: Boolean,
    suppressed: Boolean,
    progress: State<Float>
): @Composable () -> Unit = {
    if (visible && !suppressed && progress.value > 0f) {
        // progress is read inside the lambda, so a change in its value recomposes this slot; at
        // exactly 0f nothing is drawn.
        PlacedMark(state, pictures)
    }
}
