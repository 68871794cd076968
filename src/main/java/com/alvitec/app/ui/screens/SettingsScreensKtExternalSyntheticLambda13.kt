/*
 * Composes one settings section in a fixed order: a theme row, an account row showing this month's
 * AI use, a saver-mode row with a toggle, a search row with a drop-down menu, an optional
 * translation row with a language menu, a default-browser row and an apps row. Every value comes
 * from the seven fields, which the creator fills before invoke: the SettingsState, the action
 * callback, the color scheme, the search and language pick callbacks, and the two MutableState
 * flags that show the menus. Each row's click handler is remembered in the composition and rebuilt
 * only when the callback it captures changes, so recompositions keep the same lambda instances.
 * SettingsScreen runs it as its list's first item. The handlers and contents whose classes stand in
 * no file (the account row's end, the saver switch, the search row's open and pick) are lambdas
 * written in their place.
 */
@file:OptIn(androidx.compose.runtime.InternalComposeApi::class)

package com.alvitec.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import com.alvitec.app.ui.BackupFlowsLambda4
import com.alvitec.app.ui.kit.EndValue
import com.alvitec.app.ui.kit.LoweredUpdater as Updater
import com.alvitec.app.ui.kit.MenuItem
import com.alvitec.app.ui.kit.PrMenu
import com.alvitec.app.ui.kit.PrRow_DuP36gQ
import com.alvitec.app.ui.kit.materializeModifier

/** Settings list item with theme, account, saver, search, translation and browser rows. */
internal class SettingsScreensKtExternalSyntheticLambda13 : Function3<Any?, Any?, Any?, Any?> {
    /**
     * Read with !! at entry, so invoke throws if this was never set.
     */
    @JvmField
    var `f$0`: SettingsState? = null

    /**
     * Captured by most row click handlers. A new reference here causes those remembered handlers
     * to be rebuilt on the next composition.
     */
    @JvmField
    var `f$1`: Function1<Any?, Any?>? = null

    /**
     * Dereferenced only when the state is not on track, to color the usage line.
     */
    @JvmField
    var `f$2`: ColorScheme? = null

    /**
     * Combined with the search-menu flag into the pick handler, which is rebuilt whenever this
     * reference changes.
     */
    @JvmField
    var `f$3`: Function1<Any?, Any?>? = null

    /**
     * Holds a Boolean that is read with !! on every run. The search menu's open, close and pick
     * handlers all share it.
     */
    @JvmField
    var `f$4`: MutableState<Any?>? = null

    /**
     * Handed unchanged to the language menu.
     */
    @JvmField
    var `f$5`: Function1<Any?, Any?>? = null

    /**
     * Holds a Boolean that is read with !! only when a translation target exists.
     */
    @JvmField
    var `f$6`: MutableState<Any?>? = null

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val state = `f$0`!!
        val search = state.search
        val onAction = `f$1`
        val scheme = `f$2`
        val onPickSearch = `f$3`
        val searchMenuOpen = `f$4`
        val onPickLanguage = `f$5`
        val languageMenuOpen = `f$6`
        val composer = p2 as GapComposer
        val dirty = p3 as Int
        val alignment = Alignment.Companion.TopStart
        // When nothing relevant changed and skipping is allowed, the else branch keeps the
        // previous output and none of the rows below run.
        if (composer.shouldExecute((dirty and 0x11) != 16, dirty and 1)) {
            val theme = state.theme
            val defaultBrowser = state.defaultBrowser
            val onTrack = state.onTrack
            val changed = composer.changed(onAction)
            // rememberedValue returns Composer.Companion.Empty on first composition. That
            // sentinel, or a changed onAction, builds and stores a new handler; otherwise the
            // stored one is reused. Every keyed row handler below follows the same pattern.
            var openTheme = composer.rememberedValue()
            val empty = Composer.Companion.Empty
            if (changed || openTheme === empty) {
                val lambda = BackupFlowsLambda4(17, onAction as (Any?) -> Unit)
                openTheme = lambda
                composer.updateRememberedValue(openTheme)
            }
            com.alvitec.app.ui.kit.Row("palette", "Theme", theme, openTheme as Function0<Unit>, composer, 54, 0)
            // Example: onTrack true gives "AI use this month · on track" in the default color.
            // onTrack false gives "AI use this month · running ahead" in scheme.error.
            val usage = "AI use this month \u00b7 " + (if (onTrack) "on track" else "running ahead")
            val usageColor = if (onTrack) {
                Color.Unspecified
            } else {
                // scheme is dereferenced only here, so a null scheme throws only when the usage is
                // not on track.
                scheme!!.error
            }
            val accountIcon = `_lambda$_432064681`
            // The end shows the month's spend (RootKt$$ExternalSyntheticLambda39 kind 23, whose
            // body stands in no file); the plugin makes the lambda a composable lambda itself.
            val accountTrailingContent: @Composable RowScope.() -> Unit = { EndValue(state.spend) }
            val changed1 = composer.changed(onAction)
            var openAccount = composer.rememberedValue()
            if (changed1 || openAccount === empty) {
                val lambda = BackupFlowsLambda4(20, onAction as (Any?) -> Unit)
                openAccount = lambda
                composer.updateRememberedValue(openAccount)
            }
            PrRow_DuP36gQ(
                "Account", null, usage, accountIcon, accountTrailingContent, 0L, usageColor, 0, 0, null, null, null,
                null, null, openAccount as Function0<Unit>, composer, 27654, 0, 262050
            )
            val saverHeld = state.saverHeld
            // Example: saverHeld "X" gives "X · pauses background AI work", while null gives the
            // longer allowance message.
            val saverMeta = if (saverHeld != null) saverHeld + " \u00b7 pauses background AI work"
            else "Pauses background AI work so the month's allowance lasts"
            val saverIcon = `lambda$1284685326`
            // The toggle content captures the state and onAction (SettingsScreensKt$$ExternalSyntheticLambda16
            // kind 1, whose class stands in no file): the switch hands on Setting.Saver.
            val saverToggleContent: @Composable RowScope.() -> Unit = { Switch(state.saver, { onAction!!(Setting.Saver) }) }
            val changed2 = composer.changed(onAction)
            var openSaver = composer.rememberedValue()
            if (changed2 || openSaver === empty) {
                val lambda = BackupFlowsLambda4(21, onAction as (Any?) -> Unit)
                openSaver = lambda
                composer.updateRememberedValue(openSaver)
            }
            PrRow_DuP36gQ(
                "Saver mode", null, saverMeta, saverIcon, saverToggleContent, 0L, 0L, 0, 2, null, null, null, null,
                null, openSaver as Function0<Unit>, composer, 27654, 6, 261090
            )
            // Box holding the search row and its menu.
            val searchBoxPolicy = maybeCachedBoxMeasurePolicy(alignment, false)
            // These steps must run in this order. The key hash, locals and modifier are read
            // first, then startReusableNode opens the node. The node is created on first insertion
            // and reused otherwise, and only then are the measure policy, locals and key hash
            // applied, with reconcile before the modifier. The composer.endNode() further down
            // closes this node.
            val searchKeyHash = composer.compositeKeyHashCode.hashCode()
            val searchLocals = composer.currentCompositionLocalMap
            val companion = Modifier.Companion
            val searchModifier = AbsoluteAlignment.materializeModifier(composer, companion)
            composer.startReusableNode()
            val inserting = composer.inserting
            val constructor = LayoutNode.Constructor
            if (inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
            Updater.set_impl(composer, searchBoxPolicy, setMeasurePolicy)
            val setLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
            Updater.set_impl(composer, searchLocals, setLocals)
            val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
            Updater.set_impl(composer, searchKeyHash, setKeyHash)
            Updater.reconcile_impl(composer)
            val setModifier = ComposeUiNode.Companion.SetModifier
            Updater.set_impl(composer, searchModifier, setModifier)
            val changed3 = composer.changed(onAction)
            var openSearch = composer.rememberedValue()
            if (changed3 || openSearch === empty) {
                // The open handler captures both onAction and the menu flag, but it is keyed only
                // on onAction.
                openSearch = { searchMenuOpen!!.value = true; onAction!!(Setting.Search) }
                composer.updateRememberedValue(openSearch)
            }
            com.alvitec.app.ui.kit.Row("search", "Search with", search, openSearch as Function0<Unit>, composer, 54, 0)
            // The flag is read on every composition, so changing searchMenuOpen recomposes with
            // the menu shown or hidden.
            val searchMenuShown = searchMenuOpen!!.value as Boolean
            val searchChoices = state.searchChoices
            // Each choice becomes one menu item. The current search gets the "check" icon and
            // every other choice gets "search". Example: choices [A, B] with search B give the
            // icons search, check. Because strings are compared by equality, duplicate choices
            // equal to search are all checked.
            val items = searchChoices.map { choice ->
                MenuItem(choice, if (choice == search) "check" else "search", choice)
            }
            // This handler has no key: it is built once, on first composition, and kept, capturing
            // searchMenuOpen as it was then.
            var closeSearchMenu = composer.rememberedValue()
            if (closeSearchMenu === empty) {
                val lambda = ProcessFrameLambda5(11)
                closeSearchMenu = lambda
                lambda.state = searchMenuOpen!!
                composer.updateRememberedValue(closeSearchMenu)
            }
            val dismissSearchMenu = closeSearchMenu as Function0<Unit>
            val changed4 = composer.changed(onPickSearch)
            var pickSearch = composer.rememberedValue()
            if (changed4 || pickSearch === empty) {
                pickSearch = { id: String -> searchMenuOpen!!.value = false; onPickSearch!!(id) }
                composer.updateRememberedValue(pickSearch)
            }
            // The menu is emitted inside the same box as the search row, right after it.
            PrMenu(
                searchMenuShown, items, dismissSearchMenu, null, pickSearch as (String) -> Unit, composer,
                384, 8
            )
            // Closes the search box node opened above. It must pair with startReusableNode so the
            // node tree stays balanced.
            composer.endNode()
            val translateTo = state.translateTo
            // The two branches use distinct replace-group keys, so gaining or losing a translation
            // target swaps the group instead of reusing its slots. The null branch emits an empty
            // group.
            if (translateTo == null) {
                composer.startReplaceGroup(-375434384)
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-375434383)
                // Box holding the translation row and its language menu.
                val translateBoxPolicy = maybeCachedBoxMeasurePolicy(alignment, false)
                val translateKeyHash = composer.compositeKeyHashCode.hashCode()
                val translateLocals = composer.currentCompositionLocalMap
                val translateModifier = AbsoluteAlignment.materializeModifier(composer, companion)
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(constructor)
                } else {
                    composer.useNode()
                }
                Updater.set_impl(composer, translateBoxPolicy, setMeasurePolicy)
                Updater.set_impl(composer, translateLocals, setLocals)
                Updater.set_impl(composer, translateKeyHash, setKeyHash)
                Updater.reconcile_impl(composer)
                Updater.set_impl(composer, translateModifier, setModifier)
                // Example: a null flag and the name "French" give "French". When both are present,
                // they are joined by one space.
                val languageLabel = arrayOf(translateTo.flag, translateTo.name).filterNotNull().joinToString(" ")
                // The open and close handlers for the language menu are built once with no key,
                // capturing languageMenuOpen from the first composition.
                var openLanguageMenu = composer.rememberedValue()
                if (openLanguageMenu === empty) {
                    val lambda = ProcessFrameLambda5(12)
                    openLanguageMenu = lambda
                    lambda.state = languageMenuOpen!!
                    composer.updateRememberedValue(openLanguageMenu)
                }
                com.alvitec.app.ui.kit.Row(
                    "translate", "Translate pages into", languageLabel, openLanguageMenu as Function0<Unit>,
                    composer, 3126, 0
                )
                val languageMenuShown = languageMenuOpen!!.value as Boolean
                val languages = state.languages
                var closeLanguageMenu = composer.rememberedValue()
                if (closeLanguageMenu === empty) {
                    val lambda = ProcessFrameLambda5(13)
                    closeLanguageMenu = lambda
                    lambda.state = languageMenuOpen!!
                    composer.updateRememberedValue(closeLanguageMenu)
                }
                com.alvitec.app.ui.kit.LanguageMenu(
                    languageMenuShown, languages, onPickLanguage as (LanguageUi) -> Unit, closeLanguageMenu as Function0<Unit>, false,
                    composer, 27648, 0
                )
                // endNode() closes the translation box node, and endReplaceGroup() then closes the
                // replace group, in that order.
                composer.endNode()
                composer.endReplaceGroup()
            }
            val browserMeta: String
            // Being the default gives a fixed message with the action "On". Otherwise, browser "X"
            // gives "X opens your links now" and a null browser gives "No app opens your links
            // yet", both with the action "Make default".
            if (defaultBrowser) {
                browserMeta = "AlviTec opens your links"
            } else {
                val browser = state.browser
                browserMeta = if (browser != null) browser + " opens your links now" else "No app opens your links yet"
            }
            val browserAction = if (defaultBrowser) "On" else "Make default"
            val changed5 = composer.changed(onAction)
            var openBrowser = composer.rememberedValue()
            if (changed5 || openBrowser === empty) {
                val lambda = BackupFlowsLambda4(18, onAction as (Any?) -> Unit)
                openBrowser = lambda
                composer.updateRememberedValue(openBrowser)
            }
            // Unlike the other rows, this one receives browserAction as a separate string
            // alongside the meta line.
            com.alvitec.app.ui.kit.Android(
                "open_in_browser", "Default browser", browserMeta, browserAction, openBrowser as Function0<Unit>,
                composer, 54
            )
            val appsIcon = `lambda$1335370319`
            val changed6 = composer.changed(onAction)
            var openApps = composer.rememberedValue()
            if (changed6 || openApps === empty) {
                val lambda = BackupFlowsLambda4(19, onAction as (Any?) -> Unit)
                openApps = lambda
                composer.updateRememberedValue(openApps)
            }
            // The subtitle here is fixed text and no trailing content is passed. The click handler
            // follows the same keyed remember pattern as the rows above.
            PrRow_DuP36gQ(
                "Apps", null, "Links that apps on this phone open", appsIcon, null, 0L, 0L, 0, 0, null,
                null, null, null, null, openApps as Function0<Unit>, composer, 3462, 0, 262130
            )
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }
}
