/*
 * Bundles many small two-argument callbacks into one class, where the constructor's classId fixes
 * which branch of invoke runs, so each instance acts as one lambda. A few branches are plain data
 * functions: one ignores a Tab and WishDoes pair, one passes bytes through, one decodes bytes into
 * a key–text pair, and one serializes navigator state to JSON. Most branches take a GapComposer
 * and a changed-flags Int and emit one piece of Compose UI, such as a label, an icon, a row, or a
 * call to a shared composable. Both arguments arrive as Any? and are cast inside each branch, so
 * passing the wrong types for a given classId throws ClassCastException.
 */
@file:OptIn(androidx.compose.runtime.InternalComposeApi::class)

package com.alvitec.app

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.Arrangement.Start
import com.alvitec.app.ui.kit.`padding_qDBjuR0$default`
import com.alvitec.app.ui.kit.rowMeasurePolicy
import androidx.compose.foundation.layout.RowMeasurePolicy
import androidx.compose.material3.MaterialTheme
import com.alvitec.app.ui.kit.Text_Nvy7gAk
import com.alvitec.app.ui.kit.composed
import com.alvitec.app.ui.kit.lowered
import androidx.compose.runtime.GapComposer
import com.alvitec.app.ui.kit.LoweredUpdater as Updater
import com.alvitec.app.ui.kit.materializeModifier
import com.alvitec.app.ui.kit.`_lambda$_101982204`
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.PersistentCompositionLocalHashMap
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.text.TextStyle

import com.alvitec.app.ui.LiveDownloads
import com.alvitec.app.ui.SecureWindow
import com.alvitec.app.ui.kit.Symbol_MBs18nI
import com.alvitec.app.ui.kit.GroupGap
import com.alvitec.app.ui.kit.Kit
import com.alvitec.app.ui.kit.KitGlyph_zTRkEkM
import com.alvitec.app.ui.kit.SheetHandle
import com.alvitec.core.browser.Tab
import com.alvitec.core.navigation.NavState
import com.alvitec.core.navigation.Navigator
import com.alvitec.core.translate.WishDoes

import kotlin.Pair
import kotlin.Unit
import kotlin.jvm.functions.Function2
import kotlin.text.Charsets

import kotlinx.serialization.json.Json

/**
 * Each instance is bound to one branch for life, because classId is read on every call and never
 * changes.
 */
class WiringLambda6(
    private val classId: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * Every branch returns a value, either Unit, the input bytes, a Pair, a JSON String or an
     * insets object, so callers must know which result type their classId produces.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Any classId outside 0 to 28, including a negative one, falls through to the else branch
        // and shows the security-check label.
        when (classId) {
            0 -> {
                // The casts only check the argument types, and a mismatch throws before Unit is
                // returned, so this branch does nothing beyond that check.
                p1 as Tab
                p2 as WishDoes
                return Unit
            }
            1 -> {
                p1 as String
                // The String key is cast but not used, and the same array instance comes back, not
                // a copy.
                return p2 as ByteArray
            }
            2 -> {
                val key = p1 as String
                val bytes = p2 as ByteArray
                // Decoding as UTF-8 means that invalid byte sequences become replacement
                // characters instead of throwing. For example, the bytes 0x68 0x69 give "hi".
                val text = String(bytes, Charsets.UTF_8)
                return Pair(key, text)
            }
            3 -> {
                // In the composable branches, p1 is the active composer and p2 carries the change
                // flags that the composer uses to decide whether this group can be skipped.
                val composer = p1 as GapComposer
                val changed = p2 as Int
                // The two low bits of changed drive the skip test. When they equal 2, the second
                // argument is false, so the composer may skip the body and keep what it emitted
                // last time.
                if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
                    // The theme is read from the composition, so the text style follows whatever
                    // MaterialTheme wraps this call.
                    val bodyMedium: TextStyle = type(composer).bodyMedium
                    // The colour comes from the same theme read as the style, so this warning text
                    // uses onSurfaceVariant and stays softer than normal body text.
                    Text_Nvy7gAk("Research, pages, memories and custom pages here are replaced with the backup's, and AlviTec restarts.",
                        null, colors(composer).onSurfaceVariant, 0L,
                        0L, null, 0L, 0, false, 0, 0, bodyMedium, composer, 6, 0, 131066)
                } else {
                    // Skipping to the group end must replace the body. If neither ran, the
                    // composer's slot table would fall out of step with the groups it expects.
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            4 -> {
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
                    // These short field labels pass no style and no colour, so they take the
                    // defaults of the surrounding text field or theme.
                    Text_Nvy7gAk("Password (optional)", null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null,
                        composer, 6, 0, 262142)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            5 -> {
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
                    Text_Nvy7gAk("Wrong password", null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null,
                        composer, 6, 0, 262142)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            6 -> {
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
                    Text_Nvy7gAk("Password", null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null,
                        composer, 6, 0, 262142)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            7 -> {
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
                    // This longer explanatory message uses the theme's bodyMedium style with the
                    // default colour, unlike the restore warning above.
                    Text_Nvy7gAk("Removing the screen lock destroyed the key that opened the passwords saved before it. Import your Bitwarden export to restore them.",
                        null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0,
                        type(composer).bodyMedium,
                        composer, 6, 0, 131070)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            8 -> {
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
                    Text_Nvy7gAk("Group name", null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null,
                        composer, 6, 0, 262142)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            9 -> {
                val composer = p1 as GapComposer
                val changed = p2 as Int
                // Branches 9 to 16 emit nothing when they do run. Their only work is skipping the
                // group when the composer allows it, which leaves an empty slot.
                if (!composer.shouldExecute(changed and 3 != 2, changed and 1)) {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            10 -> {
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (!composer.shouldExecute(changed and 3 != 2, changed and 1)) {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            11 -> {
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (!composer.shouldExecute(changed and 3 != 2, changed and 1)) {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            12 -> {
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (!composer.shouldExecute(changed and 3 != 2, changed and 1)) {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            13 -> {
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (!composer.shouldExecute(changed and 3 != 2, changed and 1)) {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            14 -> {
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (!composer.shouldExecute(changed and 3 != 2, changed and 1)) {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            15 -> {
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (!composer.shouldExecute(changed and 3 != 2, changed and 1)) {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            16 -> {
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (!composer.shouldExecute(changed and 3 != 2, changed and 1)) {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            17 -> {
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
                    Text_Nvy7gAk("Invite code", null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null,
                        composer, 6, 0, 262142)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            18 -> {
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
                    // The icon name is passed as a string and tinted with the theme's primary
                    // colour.
                    Symbol_MBs18nI("system_update", null,
                        colors(composer).primary,
                        0f, composer, 6, 10)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            19 -> {
                val composer = p1 as GapComposer
                // The changed-flags argument p2 is ignored here, and updateChangedFlags(7) is
                // passed instead, so LiveDownloads gets fixed flags on every call. Branch 20 is
                // identical.
                lowered(composer, 7) { LiveDownloads() }
                return Unit
            }
            20 -> {
                val composer = p1 as GapComposer
                lowered(composer, 7) { LiveDownloads() }
                return Unit
            }
            21 -> {
                val composer = p1 as GapComposer
                // p2 is ignored in the same way, and SecureWindow always receives
                // updateChangedFlags(1).
                lowered(composer, 1) { SecureWindow() }
                return Unit
            }
            22 -> {
                p1 as androidx.compose.runtime.saveable.SaverScope
                val navigator = p2 as Navigator
                // The SaveableHolder argument is only type-checked. The result is the navigator's
                // current NavState encoded as a JSON String, which is what a saver can store and
                // restore later.
                return Json.encodeToString(serializer = NavState.serializer(), value = navigator.state)
            }
            23 -> {
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
                    // Unlike branch 18, this icon gets an explicit size of 20 and no explicit
                    // tint.
                    Symbol_MBs18nI("domino_mask", null, 0L, 20f, composer, 3078, 6)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            24 -> {
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
                    // The check glyph is tinted with onSurface at size 20, which matches the
                    // masked icon in branch 23.
                    KitGlyph_zTRkEkM("check", null,
                        colors(composer).onSurface,
                        20f, false, composer, 3078, 18)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            25 -> {
                // The icon lambda is read before the skip test, but it is only invoked when the
                // row is actually built.
                val icon: ComposableLambdaImpl = Kit.`_lambda$_101982204`
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
                    // Row node holding the icon and the "End private" label
                    val modifier = `padding_qDBjuR0$default`(Modifier, 8f, 0f, 14f, 0f, 10)
                    val vertical: BiasAlignment.Vertical = Alignment.CenterVertically as BiasAlignment.Vertical
                    // The row places its children from the start and centres them vertically, so
                    // the icon and label share one baseline area.
                    val policy: RowMeasurePolicy = rowMeasurePolicy(Start, vertical, composer, 48)
                    // These node properties are captured before the node is started, so they
                    // describe the composition position of the row itself and not of its children.
                    val hashCode = composer.compositeKeyHashCode.hashCode()
                    val localMap: PersistentCompositionLocalHashMap = composer.currentCompositionLocalMap as PersistentCompositionLocalHashMap
                    val materialized = AbsoluteAlignment.materializeModifier(composer, modifier)
                    // On the first composition, inserting is true and a new LayoutNode is created.
                    // On later passes the existing node is reused, which keeps its identity and
                    // state.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(LayoutNode.Constructor)
                    } else {
                        composer.useNode()
                    }
                    // The measure policy, locals and key hash must be set on the node before its
                    // children are emitted. The modifier is applied after reconcile_impl,
                    // following the same order.
                    Updater.set_impl(composer, policy, ComposeUiNode.SetMeasurePolicy)
                    Updater.set_impl(composer, localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    Updater.set_impl(composer, hashCode, ComposeUiNode.SetCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, materialized, ComposeUiNode.SetModifier)
                    // The children are emitted between starting the node and end(true), so the
                    // icon comes first and the label comes second inside the row.
                    icon.invoke(composer, 0)
                    val labelLarge: TextStyle = type(composer).labelLarge
                    // A 6-unit start padding separates the label from the icon, and the text uses
                    // the theme's labelLarge style.
                    Text_Nvy7gAk("End private",
                        `padding_qDBjuR0$default`(Modifier, 6f, 0f, 0f, 0f, 14), 0L, 0L, 0L,
                        null, 0L, 0, false, 1, 0, labelLarge, composer, 48, 24576, 114684)
                    // end(true) closes the node group opened by startReusableNode. Leaving it out
                    // would nest every later emission inside this row.
                    composer.endNode()
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            26 -> {
                val composer = p1 as GapComposer
                // As in the other forwarding branches, p2 is ignored and GroupGap receives fixed
                // flags.
                lowered(composer, 1) { GroupGap() }
                return Unit
            }
            27 -> {
                val composer = p1 as GapComposer
                // The insets are created inside a replace group that is closed right away, and the
                // object is returned instead of Unit, so callers use this branch as a value
                // producer.
                composer.startReplaceGroup(1532304371)
                val insets = WindowInsets(0, 0, 0, 0)
                composer.endReplaceGroup()
                return insets
            }
            28 -> {
                val composer = p1 as GapComposer
                // SheetHandle is called with fixed flags, and the incoming changed value is not
                // used.
                lowered(composer, 1) { SheetHandle() }
                return Unit
            }
            else -> {
                // This label passes 0 as the changed argument where the other labels pass 6, and
                // it uses default style and colour.
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
                    Text_Nvy7gAk("Fill is off · this page failed the security check", null, 0L, 0L, 0L,
                        null, 0L, 0, false, 0, 0, null, composer, 0, 0, 262142)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}

// The theme's colours and type, read with the branch's composer.
private fun colors(composer: androidx.compose.runtime.Composer) = composed(composer) { MaterialTheme.colorScheme }
private fun type(composer: androidx.compose.runtime.Composer) = composed(composer) { MaterialTheme.typography }
