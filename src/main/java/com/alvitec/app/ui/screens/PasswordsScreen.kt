/*
 * The passwords list: the header with search, add and options menus, the import's progress, the
 * status line, the rows offered after an import, the organize row, the 2-step codes block, the
 * tag chips, the sections of items in their groups and the trash. A locked vault shows only the
 * header, its line and an Unlock button. Sections, groups, codes and trash fold by their keys.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.alvitec.app.ui.kit.DataRow
import com.alvitec.app.ui.kit.Kit.StatusLine
import com.alvitec.app.ui.kit.LeadIcon
import com.alvitec.app.ui.kit.LineSlot
import com.alvitec.app.ui.kit.Para
import com.alvitec.app.ui.kit.PrRow
import com.alvitec.app.ui.kit.RowUi
import com.alvitec.app.ui.kit.SectionHeader
import com.alvitec.app.ui.kit.SubHeader

/**
 * The passwords list from [state] on [list]. [onOpen] opens an item by id, [onTag] filters by a
 * tag (null clears), [onUnlock] unlocks, [onAdd] starts a new login on an empty vault, [onAction]
 * takes the options menu's ids ("organize", "import", "export"), [onFold] folds a section, group,
 * "codes", "codes:all" or "trash", [onCode] copies an item's 2-step code, [onPage] goes to a page
 * ("search"), [onRestore] brings an item back from the trash, [onNew] starts a new item of a kind,
 * [onOrganize] opens the organize review, [onImport] starts an import, and [onAfter] and
 * [onAfterDismiss] answer a row offered after an import.
 */
@Composable
fun PasswordsScreen(
    state: PasswordsState,
    list: LazyListState = rememberLazyListState(),
    onOpen: (String) -> Unit = {},
    onTag: (String?) -> Unit = {},
    onUnlock: () -> Unit = {},
    onAdd: () -> Unit = {},
    onAction: (String) -> Unit = {},
    onFold: (String) -> Unit = {},
    onCode: (String) -> Unit = {},
    onPage: (String) -> Unit = {},
    onRestore: (String) -> Unit = {},
    onNew: (String) -> Unit = {},
    onOrganize: () -> Unit = {},
    onImport: () -> Unit = {},
    onAfter: (String) -> Unit = {},
    onAfterDismiss: (String) -> Unit = {},
) {
    val header = PasswordsHeader(0).also {
        it.onSearchClick = { onPage("search") }
        it.state = state
        it.onAddMenuItem = onNew
        it.addMenuExpanded = remember { mutableStateOf(false) }
        it.onOptionsMenuItem = onAction
        it.optionsMenuExpanded = remember { mutableStateOf(false) }
    }
    if (state.locked) {
        Column(Modifier.fillMaxSize()) {
            header()
            state.importing?.let { StatusLine(it) }
            LineSlot(state.line)
            Para("Passwords are locked.")
            SheetButton("Unlock", true, onUnlock)
        }
        return
    }
    val fold: (Any?) -> Unit = { key -> onFold(key as String) }
    LazyColumn(Modifier.fillMaxSize(), list) {
        // The items keep the keys and order of LiveFillKtExternalLambda5's list kind.
        item("header") { header() }
        state.importing?.let { working -> item("importing") { StatusLine(working) } }
        state.line?.let { line -> item { LineSlot(line) } }
        for (row in state.afterImport) {
            item("after-" + row.id) {
                PrRow(
                    row.title,
                    meta = row.meta,
                    lead = { LeadIcon(row.icon) },
                    end = { WordAction(row.button, { onAfter(row.id) }) },
                    onRemove = { onAfterDismiss(row.id) },
                    removeLabel = "Not now",
                )
            }
        }
        state.organize?.let { row ->
            item("organize") { DataRow(row, onOrganize, end = { WordAction(state.organizeAction, onOrganize) }) }
        }
        // An empty vault offers its two ways in, unless an import is filling it.
        if (state.sections.isEmpty() && state.importing == null) {
            item("empty") {
                Para("No passwords yet.")
                SheetButton("Add a login", true, onAdd)
                SheetButton("Import from Bitwarden", false, onImport)
            }
        }
        state.codes?.let { codes ->
            val top = PasswordScreensLambda30(0).also { it.f0 = codes; it.f1 = fold }
            item("s-codes") { top(this, currentComposer, 0) }
            if (!codes.folded) item("codes-drain", content = codesDrainContent)
            for (any in codes.rows) {
                val row = any as CodeRowUi
                item {
                    DataRow(
                        RowUi(row.id, row.lead, row.title, row.meta, row.code ?: "\u2022\u2022\u2022\u2022\u2022\u2022"),
                        { onCode(row.id) },
                    )
                }
            }
            if (codes.open || codes.more > 0) {
                val more = PasswordScreensLambda30(1).also { it.f0 = codes; it.f1 = fold }
                item("codes-more") { more(this, currentComposer, 0) }
            }
        }
        for (section in state.sections) {
            item("s-" + section.id) {
                SectionHeader(section.title, if (section.folded) "${section.count}" else null, section.folded) { onFold(section.id) }
            }
            if (section.folded) continue
            if (section.id == LOGINS && state.tags.isNotEmpty()) {
                val chips = PasswordsListSections(1).also { it.function = onTag; it.state = state }
                item("tags") { chips(this) }
            }
            for (group in section.groups) {
                val name = group.name
                if (name != null) {
                    item("g-" + section.id + "-" + name) {
                        SubHeader(name, if (group.folded) "${group.items.size}" else null, group.folded) { onFold(name) }
                    }
                    if (group.folded) continue
                }
                for (any in group.items) {
                    val row = any as RowUi
                    item { DataRow(row, { onOpen(row.id) }) }
                }
            }
        }
        if (state.trash.isNotEmpty()) {
            val trash = PasswordsListSections(0).also { it.function = fold; it.state = state }
            item("s-trash") { trash(this) }
            if (!state.trashFolded) {
                for (row in state.trash) {
                    item { DataRow(row, end = { WordAction("Restore", { onRestore(row.id) }) }) }
                }
            }
        }
    }
}
