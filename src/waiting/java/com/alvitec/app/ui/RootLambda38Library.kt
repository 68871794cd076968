/*
 * Compose bodies of the foundation and material3 libraries that R8 merged into RootLambda38 (ids 1
 * and 2): the text context menu's positioned box and the outlined text field's cutout container.
 * They call members the libraries keep internal, so this file stays out of the build; the
 * libraries' own text fields draw these.
 */
package com.alvitec.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.text.contextmenu.provider.BasicTextContextMenuProvider
import androidx.compose.material3.TextFieldLabelPosition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onGloballyPositioned

@Suppress("UNCHECKED_CAST")
@Composable
internal fun RootLambda38Library(classId: Int, first: Any?, second: Any?, third: Any?, fourth: Any?) {
    when (classId) {
        1 -> {
            val modifier = first as Modifier
            val coordinates = second as MutableState<Any?>
            val inner = third as @Composable () -> Unit
            val provider = fourth as BasicTextContextMenuProvider
            // The Box records its latest layout coordinates into state, and the context menu
            // reads them lazily through a lambda, so the menu always sees the most recent
            // position.
            Box(
                modifier.onGloballyPositioned(
                remember<(LayoutCoordinates) -> Unit> { { coordinates.value = it } }
                ),
                propagateMinConstraints = true
            ) {
                inner()
                // The menu is placed after inner, so it is drawn above the content.
                provider.ContextMenu(remember { { coordinates.value } })
            }
        }
        2 -> {
            val labelSize = first as MutableState<Any?>
            val cutout = second as TextFieldLabelPosition.Cutout
            val padding = third as PaddingValues
            val container = fourth as @Composable () -> Unit
            // A property reference is passed, so the outline reads the label size at draw time
            // instead of copying it during composition.
            val labelValue = labelSize::value
            val alignment = cutout.minimizedAlignment
            Box(
                Modifier.layoutId("Container").drawWithContent {
                cutoutOutline(labelValue, padding, alignment)
                },
                propagateMinConstraints = true
            ) {
                container()
            }
        }
    }
}
