/*
 * Deferred composable that renders one FillChip from captured values.
 */
package com.alvitec.app.ui.kit

import androidx.compose.runtime.Composable

private class FillChipSlot(private val title: String, private val subtitle: String, private val onClick: () -> Unit, private val tint: Boolean) : @Composable () -> Unit {
    /**
     * tint is passed third, ahead of onClick.
     */
    @Composable override fun invoke() = FillChip(title, subtitle, tint, onClick)
}
