/*
 * One vault item: the header with its icon, Edit and the options menu, the item's status line,
 * its 2-step code, its fields (a tap copies one, the eye shows or hides a secret), the sites it
 * signs in to (a tap opens one), the password history and when it was made and last changed.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxSize
import com.alvitec.app.ui.kit.EndIcon
import com.alvitec.app.ui.kit.LeadIcon
import com.alvitec.app.ui.kit.Para
import com.alvitec.app.ui.kit.PrRow
import com.alvitec.app.ui.kit.SubHeader
import com.alvitec.app.ui.theme.secret
import androidx.compose.material3.MaterialTheme

/** The id of an item's menu entry ("mine", "move" or "delete"), as the header's menu hands it on. */
typealias MenuAction = String

/**
 * The item [state] on [list]. [onCopy] copies a field by id, [onReveal] shows or hides a secret
 * field, [onCopyCode] copies the 2-step code, [onEdit] opens the edit form, [onMenu] takes the
 * options menu's choice, [onOpen] opens a site's address, [onCopyText] copies a plain text (no row
 * of this screen hands one on yet), and [menuOpen] holds whether the options menu is open.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun PasswordItemScreen(
    state: PasswordItemState,
    onCopy: (String) -> Unit,
    onReveal: (String) -> Unit,
    onCopyCode: () -> Unit,
    onEdit: () -> Unit,
    onMenu: (MenuAction?) -> Unit,
    onOpen: (String?) -> Unit,
    onCopyText: (String) -> Unit,
    list: LazyListState,
    menuOpen: MutableState<Boolean>,
) {
    val header = PasswordItemHeader(0).also {
        it.onMenuChange = onMenu
        it.state = state
        it.onEdit = onEdit
        it.menuOpen = menuOpen
    }
    val line = PasswordScreensLambda43(1).also { it.f0 = state }
    val sites = PasswordItemRows(0).also { it.onSelect = onOpen; it.state = state }
    // A history row names only when the password was replaced; there is nothing to open.
    val history = PasswordItemRows(1).also { it.onSelect = {}; it.state = state }
    // 72 dp of scroll room below the last row.
    LazyColumn(Modifier.fillMaxSize(), list, PaddingValues(bottom = 72.dp)) {
        item { header(this) }
        item { line(currentComposer, 0) }
        state.code?.let { code -> item { CodeField(code, onCopyCode) } }
        for (any in state.fields) {
            val field = any as FieldUi
            val hidden = field.kind == FieldKind.Secret && !field.revealed
            item(field.id) {
                PrRow(
                    if (hidden) "\u2022".repeat(10) else field.value,
                    meta = field.label,
                    lead = { LeadIcon(field.icon) },
                    end = if (field.kind == FieldKind.Secret) {
                        { EndIcon(if (field.revealed) "visibility_off" else "visibility", if (field.revealed) "Hide" else "Show") { onReveal(field.id) } }
                    } else null,
                    titleMaxLines = if (hidden) 1 else 4,
                    titleStyle = if (field.kind == FieldKind.Secret) MaterialTheme.typography.secret else null,
                    onClick = { onCopy(field.id) },
                )
            }
        }
        if (state.sites.isNotEmpty()) {
            item { SubHeader("Sites") }
            items(state.sites.size) { index -> sites(this, index) }
        }
        if (state.history.isNotEmpty()) {
            item { SubHeader("Password history") }
            items(state.history.size) { index -> history(this, index) }
        }
        val made = listOfNotNull(state.created?.let { "Created $it" }, state.passwordChanged?.let { "Password changed $it" })
        if (made.isNotEmpty()) item { Para(made.joinToString(" \u00b7 ")) }
    }
}
