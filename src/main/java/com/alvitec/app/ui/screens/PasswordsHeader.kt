/*
 * Draws the top bar of the passwords screen by building itself twice. The kind-0 instance copies
 * all of its callbacks and state into a new kind-1 instance and passes that instance to
 * ScreenHeader as its action content. The kind-1 instance draws a search icon and, when the vault
 * is unlocked, an add menu and an options menu. Both menus keep their open flag in a MutableState
 * that the caller owns: an icon tap sets it true, and a dismiss or a pick sets it false. All
 * lateinit fields must be set before invoke, or reading them throws.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alvitec.app.ui.kit.HeaderIcon
import com.alvitec.app.ui.kit.MenuItem
import com.alvitec.app.ui.kit.PrMenu
import com.alvitec.app.ui.kit.ScreenHeader

// Passwords screen header: kind 0 is the header item itself, any other kind its action icons.
internal class PasswordsHeader(
    private val kind: Int,
) {
    var onSearchClick: () -> Unit = {}
    lateinit var state: PasswordsState
    var onAddMenuItem: (String) -> Unit = {}
    lateinit var addMenuExpanded: MutableState<Boolean>
    var onOptionsMenuItem: (String) -> Unit = {}
    lateinit var optionsMenuExpanded: MutableState<Boolean>

    @Composable
    operator fun invoke() {
        when (kind) {
            0 -> {
                // A fresh kind-1 instance is built on every recomposition, and its lateinit fields
                // start unset, so each field must be copied here; if one is left out, actions()
                // throws when it reads that field.
                val actions = PasswordsHeader(1).also {
                    it.onSearchClick = onSearchClick
                    it.state = state
                    it.onAddMenuItem = onAddMenuItem
                    it.addMenuExpanded = addMenuExpanded
                    it.onOptionsMenuItem = onOptionsMenuItem
                    it.optionsMenuExpanded = optionsMenuExpanded
                }
                ScreenHeader("Passwords") { actions() }
            }
            else -> {
                // These locals read the lateinit properties once, so the lambdas below capture the
                // values and not the instance.
                val state = state
                val addMenuExpanded = addMenuExpanded
                val optionsMenuExpanded = optionsMenuExpanded
                HeaderIcon(
                    "search",
                    "Search passwords",
                    onSearchClick,
                )
                // While locked, only the search icon is composed; the add and options menus are
                // not composed at all.
                if (!state.locked) {
                    Box {
                        HeaderIcon("add", "New item") { addMenuExpanded.value = true }
                        PrMenu(
                            addMenuExpanded.value,
                            listOf(
                                MenuItem("login", "key", "Login"),
                                MenuItem("card", "credit_card", "Card"),
                                MenuItem("identity", "person", "Identity"),
                                MenuItem("note", "description", "Note"),
                            ),
                            { addMenuExpanded.value = false },
                        ) { id ->
                            addMenuExpanded.value = false
                            // The menu is closed before the id is forwarded, so the callback runs
                            // with it collapsed; the ids are "login", "card", "identity" and
                            // "note".
                            onAddMenuItem(id)
                        }
                    }
                    Box {
                        HeaderIcon(
                            "more_vert",
                            "Passwords options",
                        ) { optionsMenuExpanded.value = true }
                        PrMenu(
                            optionsMenuExpanded.value,
                            listOf(
                                MenuItem("organize", "auto_awesome", "Organize passwords"),
                                MenuItem("import", "download", "Import from Bitwarden"),
                                MenuItem("export", "upload", "Export passwords"),
                            ),
                            { optionsMenuExpanded.value = false },
                        ) { id ->
                            optionsMenuExpanded.value = false
                            // Same order as the add menu; the ids here are "organize", "import"
                            // and "export".
                            onOptionsMenuItem(id)
                        }
                    }
                }
            }
        }
    }
}
