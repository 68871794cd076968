/*
 * Layout callback that reports a node's distance from the root's top, minus the current scroll and
 * a margin.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

/** Reports a node's top in the root, less the scroll and a margin. */
private class OffsetReporter(
    private val onTop: (Float) -> Unit,
    private val margin: Float,
    private val scroll: State<Float>,
    private val kind: Int,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(c: LayoutCoordinates) {
        when (kind) {
            // With y at 500 in the root, scroll at 120 and margin at 16, it reports 364; scroll is
            // read on each call.
            0 -> onTop(c.localToRoot(Offset.Zero).y - scroll.value - margin)
            else -> onTop(c.localToRoot(Offset.Zero).y - scroll.value - margin)
        }
    }
}
