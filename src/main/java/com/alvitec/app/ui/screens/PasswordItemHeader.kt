/*
 * Draws the top of a password item screen. classId 0 gives the full ScreenHeader with its actions
 * built in; any other value gives only the action icons, placed into the caller's row, so scope
 * must be a RowScope or the cast throws. The menuOpen state is shared by the more icon, which
 * opens the menu, and by the menu, which closes itself. All lateinit properties must be set before
 * invoke.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import com.alvitec.app.ui.kit.HeaderIcon
import com.alvitec.app.ui.kit.MenuItem
import com.alvitec.app.ui.kit.PrMenu
import com.alvitec.app.ui.kit.ScreenHeader

class PasswordItemHeader(
    private val classId: Int,
) {
    lateinit var onMenuChange: (MenuAction?) -> Unit
    lateinit var state: com.alvitec.app.ui.screens.PasswordItemState
    lateinit var onEdit: () -> Unit
    lateinit var menuOpen: MutableState<Boolean>

    @Composable
    operator fun invoke(scope: Any) = when (classId) {
        0 -> Header()
        else -> with(scope as RowScope) { Actions() }
    }

    @Composable
    fun Header() {
        // With yours true, group "Work" and tags a and b, this gives "Your details · Work · a ·
        // b". If every part is missing it gives null, so no subtitle shows; an empty tag list
        // becomes null so no stray separator appears.
        val metaParts = listOf(
            if (state.yours == true) "Your details" else null,
            state.group,
            state.tags.joinToString(" · ").ifEmpty { null },
        ).filterNotNull().joinToString(" · ").ifEmpty { null }
        ScreenHeader(
            title = state.title,
            subtitle = metaParts,
            lead = { PasswordScreensLambda43(0).also { it.f0 = state }(currentComposer, 0) },
            actions = { Actions() },
        )
    }

    @Composable
    fun RowScope.Actions() {
        HeaderIcon("edit", "Edit", onEdit)
        // The Box anchors the menu to the more icon. "Use as my details" shows only when yours is
        // exactly false, so null hides it. "Move to group" shows only for logins, and Delete
        // always shows. Choosing an item closes the menu before passing it to onMenuChange.
        Box {
            HeaderIcon("more_vert", "Item options", remember { { menuOpen.value = true } })
            // Overflow menu with the item's actions.
            PrMenu(
                expanded = menuOpen.value,
                items = listOfNotNull(
                    if (state.yours == false) MenuItem("mine", "person", "Use as my details") else null,
                    if (state.login) MenuItem("move", "drive_file_move", "Move to group") else null,
                    MenuItem("delete", "delete", "Delete", danger = true),
                ),
                onDismiss = remember { { menuOpen.value = false } },
                onSelect = remember(onMenuChange) { { menuOpen.value = false; onMenuChange(it) } },
            )
        }
    }
}
