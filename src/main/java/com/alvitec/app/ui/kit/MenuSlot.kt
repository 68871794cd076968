/*
 * Function objects that capture arguments at construction and, when invoked inside composition,
 * render PrMenu or ActButton with exactly those values.
 */
package com.alvitec.app.ui.kit

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.alvitec.app.ui.screens.ActButton

private class MenuSlot(
    private val expanded: Boolean,
    private val options: List<MenuItem>,
    private val onDismiss: () -> Unit,
    private val selectedId: String?,
    private val onSelect: (String) -> Unit,
) : @Composable () -> Unit {
    /**
     * selectedId may be null and is forwarded unchanged.
     */
    @Composable override fun invoke() = PrMenu(expanded, options, onDismiss, selectedId, onSelect)
}

private class ActButtonSlot(
    private val label: String,
    private val onClick: () -> Unit,
    private val modifier: Modifier,
    private val icon: String?,
    private val enabled: Boolean,
) : @Composable () -> Unit {
    /**
     * Arguments pass by position, so the field order must match ActButton's parameter order.
     */
    @Composable override fun invoke() = ActButton(label, onClick, modifier, icon, enabled)
}
