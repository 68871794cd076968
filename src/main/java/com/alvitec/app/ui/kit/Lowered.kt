/*
 * Bridges from lowered Compose code to composables. Lowered Kotlin calls a
 * composable with an explicit composer and change flags, which the Kotlin front end does not
 * allow. Each bridge here is a plain function taking the caller's arguments plus the Composer and
 * its Int flags; it wraps the composable call in a @Composable lambda and invokes that lambda
 * through the function-type ABI (a composable lambda of no parameters is a Function2 of the
 * composer and the flags), so the call lands in the real composable with the caller's composer.
 * The caller's changed flags describe the callee's parameters, not the lambda's, so the lambda is
 * always run (flag 1) and the callee compares its own parameters. Where the caller hands a
 * `$default` mask, the masked parameters take their default values.
 * Callers in every UI package append here; one bridge per function.
 */
@file:JvmName("Lowered")
@file:Suppress("UNCHECKED_CAST")

package com.alvitec.app.ui.kit

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.materialize
import androidx.compose.ui.graphics.ImageBitmap
import com.alvitec.app.ui.Brightness
import com.alvitec.app.ui.PagePictures
import com.alvitec.app.ui.screens.AccountState
import com.alvitec.app.ui.screens.AnswerActions
import com.alvitec.app.ui.screens.LanguageUi
import com.alvitec.app.ui.screens.PageState
import com.alvitec.app.ui.screens.PillUi
import com.alvitec.app.ui.screens.ShotUi
import com.alvitec.app.ui.screens.ThingsActions
import com.alvitec.core.agents.TaskView
import com.alvitec.core.request.AnswerSheet
import com.alvitec.core.vault.ItemRef
import com.alvitec.core.vault.Review
import com.alvitec.core.vault.RoundChip
import kotlinx.coroutines.CoroutineScope
import com.alvitec.app.ui.screens.ActButton as ScreenActButton
import com.alvitec.app.ui.screens.AddressEdit as ScreenAddressEdit
import com.alvitec.app.ui.screens.Android as ScreenAndroid
import com.alvitec.app.ui.screens.AnswerSheetContent as ScreenAnswerSheetContent
import com.alvitec.app.ui.screens.BodyBlock as ScreenBodyBlock
import com.alvitec.app.ui.screens.BrightnessSwitch as ScreenBrightnessSwitch
import com.alvitec.app.ui.screens.Chips as ScreenChips
import com.alvitec.app.ui.screens.Field as ScreenField
import com.alvitec.app.ui.screens.Ground as ScreenGround
import com.alvitec.app.ui.screens.LanguageMenu as ScreenLanguageMenu
import com.alvitec.app.ui.screens.MicScreen as ScreenMicScreen
import com.alvitec.app.ui.screens.MonthTotal as ScreenMonthTotal
import com.alvitec.app.ui.screens.PlacedMark as ScreenPlacedMark
import com.alvitec.app.ui.screens.Row as ScreenRow
import com.alvitec.app.ui.screens.ShotLine as ScreenShotLine
import com.alvitec.app.ui.screens.SiteOrKey as ScreenSiteOrKey
import com.alvitec.app.ui.screens.TaskSheetContent as ScreenTaskSheetContent
import com.alvitec.app.ui.screens.Thumbnail as ScreenThumbnail
import com.alvitec.app.ui.screens.TopLine as ScreenTopLine
import com.alvitec.app.ui.screens.TranslatePill as ScreenTranslatePill
import com.alvitec.app.ui.screens.WordAction as ScreenWordAction

/** Runs [body] as a composable in the caller's [composer]; the result is the body's. */
fun <T> lowered(composer: Composer, changed: Int, body: @Composable () -> T): T =
    (body as (Composer, Int) -> T).invoke(composer, 1)

/** [FillStrip] for lowered callers, as its restart lambda calls it. */
fun FillStrip(
    state: FillStripState,
    onPick: (FillOption) -> Unit,
    onDismiss: () -> Unit,
    composer: Composer,
    changed: Int,
) = lowered(composer, changed) { FillStrip(state, onPick, onDismiss) }

/** [FillChip] for lowered callers; it has no defaults, so the mask is unused. */
fun FillChip(icon: String, label: String, offer: Boolean, onClick: () -> Unit, composer: Composer, changed: Int, default: Int) =
    lowered(composer, changed) { FillChip(icon, label, offer, onClick) }

/** [InertChip] for lowered callers. */
fun InertChip(composer: Composer, changed: Int) = lowered(composer, changed) { InertChip() }

/** rememberLauncherForActivityResult(contract, onResult) in [composer]. */
fun <I, O> loweredLauncher(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
    composer: Composer,
    changed: Int,
): ManagedActivityResultLauncher<I, O> = lowered(composer, changed) { rememberLauncherForActivityResult(contract, onResult) }

/** LaunchedEffect(key, block) in [composer]. */
fun loweredLaunchedEffect(key: Any?, block: suspend CoroutineScope.() -> Unit, composer: Composer, changed: Int) =
    lowered(composer, changed) { LaunchedEffect(key, block) }

/**
 * PrDialog in [composer]; bits 5, 6 and 7 of [default] stand for the dismiss action, the icon and
 * the danger flag left at their defaults.
 */
fun loweredPrDialog(
    title: String,
    onDismiss: () -> Unit,
    confirm: String,
    onConfirm: () -> Unit,
    dismiss: String?,
    onDismissAction: (() -> Unit)?,
    icon: String?,
    danger: Boolean,
    content: @Composable () -> Unit,
    composer: Composer,
    changed: Int,
    default: Int,
) {
    val action = if (default and 32 != 0) null else onDismissAction
    val glyph = if (default and 64 != 0) null else icon
    val red = if (default and 128 != 0) false else danger
    lowered(composer, changed) { PrDialog(title, onDismiss, confirm, onConfirm, dismiss, action, glyph, red, content) }
}

/**
 * Runs [body] in [composer], as a lowered caller's inline call would; the result is the body's.
 * The lambda opens its own restart group, so a caller's group structure stays balanced.
 */
@Suppress("UNCHECKED_CAST")
fun <T> composed(composer: Composer, body: @Composable () -> T): T =
    (body as (Composer, Int) -> T)(composer, 0)

/**
 * [lambda] as the composable type its callee takes. An `as` to a function type checks the arity
 * Kotlin reads off the first Function interface a composable lambda has (2), so one with
 * parameters is handed on through this unchecked cast.
 */
@Suppress("UNCHECKED_CAST")
fun <T> handed(lambda: Any): T = lambda as T

/** [PrMenu] for lowered callers; bit 3 of [default] leaves nothing selected. */
fun PrMenu(
    expanded: Boolean,
    items: List<MenuItem>,
    onDismiss: () -> Unit,
    selected: String?,
    onSelect: (String) -> Unit,
    composer: Composer,
    changed: Int,
    default: Int,
) = lowered(composer, changed) { PrMenu(expanded, items, onDismiss, if (default and 8 != 0) null else selected, onSelect) }

/** [LineSlot] for lowered callers; bits 1 to 3 of [default] leave those callbacks out. */
fun LineSlot(
    state: LineState?,
    onAction: (() -> Unit)?,
    onDismiss: (() -> Unit)?,
    onOpen: (() -> Unit)?,
    composer: Composer,
    changed: Int,
    default: Int,
) = lowered(composer, changed) {
    LineSlot(
        state,
        if (default and 2 != 0) null else onAction,
        if (default and 4 != 0) null else onDismiss,
        if (default and 8 != 0) null else onOpen,
    )
}
// ── Screens ──────────────────────────────────────────────────────────
// Bridges to the app/ui/screens composables that lowered callers name as SettingsScreensKt,
// ThingsScreensKt, MicScreenKt and PressMenuKt.

/** Settings [ScreenRow]; mask bit 4 leaves out the value. */
fun Row(icon: String, label: String, value: String?, onClick: () -> Unit, composer: Composer, changed: Int, default: Int) =
    lowered(composer, changed) { ScreenRow(icon, label, if (default and 4 != 0) null else value, onClick) }

/** Settings [ScreenAndroid] row. */
fun Android(icon: String, label: String, detail: String, badge: String, onClick: () -> Unit, composer: Composer, changed: Int) =
    lowered(composer, changed) { ScreenAndroid(icon, label, detail, badge, onClick) }

/** [ScreenMonthTotal]; mask bit 4 leaves out the click. */
fun MonthTotal(s: AccountState, label: String, onClick: (() -> Unit)?, composer: Composer, changed: Int, default: Int) =
    lowered(composer, changed) { ScreenMonthTotal(s, label, if (default and 4 != 0) null else onClick) }

/** [ScreenBrightnessSwitch]. */
fun BrightnessSwitch(brightness: Brightness, onBrightness: (Brightness) -> Unit, composer: Composer, changed: Int) =
    lowered(composer, changed) { ScreenBrightnessSwitch(brightness, onBrightness) }

/** [ScreenMicScreen]. */
fun MicScreen(onUse: () -> Unit, onLater: () -> Unit, composer: Composer, changed: Int) =
    lowered(composer, changed) { ScreenMicScreen(onUse, onLater) }

/** [ScreenAddressEdit]. */
fun AddressEdit(value: String, start: Int, onTyped: (String) -> Unit, onGo: (String) -> Unit, composer: Composer, changed: Int) =
    lowered(composer, changed) { ScreenAddressEdit(value, start, onTyped, onGo) }

/** [ScreenLanguageMenu]; mask bit 16 keeps the heading (fuller). */
fun LanguageMenu(
    open: Boolean,
    options: List<LanguageUi>,
    onPick: (LanguageUi) -> Unit,
    onDismiss: () -> Unit,
    fuller: Boolean,
    composer: Composer,
    changed: Int,
    default: Int,
) = lowered(composer, changed) { ScreenLanguageMenu(open, options, onPick, onDismiss, if (default and 16 != 0) true else fuller) }

/** [ScreenTranslatePill]. */
fun TranslatePill(ui: PillUi, actions: ThingsActions, composer: Composer, changed: Int) =
    lowered(composer, changed) { ScreenTranslatePill(ui, actions) }

/** The task sheet's [ScreenTaskSheetContent] in [scope]. */
fun TaskSheetContent(scope: ColumnScope, view: TaskView, actions: AnswerActions, composer: Composer, changed: Int) =
    lowered(composer, changed) { with(scope) { ScreenTaskSheetContent(view, actions) } }

/** The answer sheet's [ScreenAnswerSheetContent] in [scope]. */
fun AnswerSheetContent(scope: ColumnScope, sheet: AnswerSheet, actions: AnswerActions, composer: Composer, changed: Int) =
    lowered(composer, changed) { with(scope) { ScreenAnswerSheetContent(sheet, actions) } }

/** [ScreenActButton]; mask bit 4 leaves the modifier empty and bit 16 enables it. */
fun ActButton(label: String, onClick: () -> Unit, modifier: Modifier?, glyph: String?, enabled: Boolean, composer: Composer, changed: Int, default: Int) =
    lowered(composer, changed) {
        ScreenActButton(label, onClick, if (default and 4 != 0) Modifier else modifier ?: Modifier, glyph, if (default and 16 != 0) true else enabled)
    }

/** [ScreenBodyBlock]; mask bit 2 leaves the modifier empty and bit 4 the text unmuted. */
fun BodyBlock(body: String, modifier: Modifier?, muted: Boolean, composer: Composer, changed: Int, default: Int) =
    lowered(composer, changed) {
        ScreenBodyBlock(body, if (default and 2 != 0) Modifier else modifier ?: Modifier, if (default and 4 != 0) false else muted)
    }

/** The review's round [ScreenChips]. */
fun Chips(review: Review, onChip: (RoundChip) -> Unit, composer: Composer, changed: Int) =
    lowered(composer, changed) { ScreenChips(review, onChip) }

/** A one-line reply [ScreenField]. */
fun Field(placeholder: String, onSend: (String) -> Unit, composer: Composer, changed: Int) =
    lowered(composer, changed) { ScreenField(placeholder, onSend) }

/** The shell's [ScreenGround]. */
fun Ground(composer: Composer, changed: Int) = lowered(composer, changed) { ScreenGround() }

/** [ScreenPlacedMark] over a page. */
fun PlacedMark(state: PageState, pictures: PagePictures, composer: Composer, changed: Int) =
    lowered(composer, changed) { ScreenPlacedMark(state, pictures) }

/** The screenshot's [ScreenShotLine]. */
fun ShotLine(ui: ShotUi, onToggle: () -> Unit, composer: Composer, changed: Int) =
    lowered(composer, changed) { ScreenShotLine(ui, onToggle) }

/** [ScreenSiteOrKey] for an item. */
fun SiteOrKey(ref: ItemRef, composer: Composer, changed: Int) = lowered(composer, changed) { ScreenSiteOrKey(ref) }

/** A bitmap's [ScreenThumbnail]. */
fun Thumbnail(bitmap: ImageBitmap?, composer: Composer, changed: Int) = lowered(composer, changed) { ScreenThumbnail(bitmap) }

/** The screens' [ScreenTopLine]. */
fun TopLine(title: String, onBack: () -> Unit, menu: List<MenuWord>, composer: Composer, changed: Int) =
    lowered(composer, changed) { ScreenTopLine(title, onBack, menu) }

/** [ScreenWordAction]; mask bit 4 leaves the modifier empty. */
fun WordAction(label: String, onClick: () -> Unit, modifier: Modifier?, composer: Composer, changed: Int, default: Int) =
    lowered(composer, changed) { ScreenWordAction(label, onClick, if (default and 4 != 0) Modifier else modifier ?: Modifier) }

/** The 2-step [com.alvitec.app.ui.screens.CodeField]. */
fun CodeField(ui: com.alvitec.app.ui.screens.CodeUi, onCopy: () -> Unit, composer: Composer, changed: Int) =
    lowered(composer, changed) { com.alvitec.app.ui.screens.CodeField(ui, onCopy) }

/** [SectionHeader] for lowered callers; the `$default` mask drops the subtitle, the fold flag and the click. */
fun SectionHeader(title: String, subtitle: String?, expandable: Boolean?, onClick: (() -> Unit)?, composer: Composer, changed: Int, default: Int) =
    lowered(composer, changed) {
        SectionHeader(title, if (default and 2 != 0) null else subtitle, if (default and 4 != 0) null else expandable, if (default and 8 != 0) null else onClick)
    }

/** [ScreenHeader] for lowered callers; the `$default` mask leaves out the modifier, subtitle, lead and actions. */
fun ScreenHeader(title: String, modifier: Modifier?, subtitle: String?, lead: Any?, actions: Any?, composer: Composer, changed: Int, default: Int) =
    lowered(composer, changed) {
        val start: (@Composable () -> Unit)? = if (default and 8 != 0 || lead == null) null else handed(lead)
        val end: @Composable RowScope.() -> Unit = if (default and 16 != 0 || actions == null) ({}) else handed(actions)
        ScreenHeader(title, if (default and 2 != 0) Modifier else modifier ?: Modifier, if (default and 4 != 0) null else subtitle, start, end)
    }

/** [Para] under its JVM name, as lowered callers pass it: text, modifier, colour. [default]: bit 1 the modifier, bit 2 the colour. */
@Suppress("FunctionName")
fun Para_FNF3uiM(text: String, modifier: Modifier?, color: Any, composer: Composer, changed: Int, default: Int) =
    lowered(composer, changed) {
        Para(text, if (default and 2 != 0) Modifier else modifier ?: Modifier, if (default and 4 != 0 || color !is Color) MaterialTheme.colorScheme.onSurface else color)
    }

/** [GroupGap] for lowered callers, which hand the flags before the composer. */
fun GroupGap(changed: Int, composer: Composer) = lowered(composer, changed) { GroupGap() }

/** [ListLink] for lowered callers. */
fun ListLink(label: String, onClick: () -> Unit, composer: Composer, changed: Int) =
    lowered(composer, changed) { ListLink(label, onClick) }

/** [LeadIcon] for lowered callers, which hand the tint as a packed colour and the size in dp; the mask keeps the defaults. */
fun LeadIcon(name: String, tint: Long, size: Float, composer: Composer, changed: Int, default: Int) =
    lowered(composer, changed) {
        val color = if (default and 2 != 0) MaterialTheme.colorScheme.onSurfaceVariant else Color(tint.toULong())
        LeadIcon(name, color, if (default and 4 != 0) 24.dp else size.dp)
    }

/**
 * [PrRow] under its JVM name, in the argument order lowered callers pass it: title, modifier,
 * meta, lead, end, the title and meta colours (a Color, or 0L for none), the line limits, title
 * style, remove action and label, menu, menu pick and click. A null, 0L or 0 argument takes
 * PrRow's default, as the callers' `$default` masks leave them.
 */
@Suppress("FunctionName", "UNUSED_PARAMETER")
fun PrRow_DuP36gQ(
    title: String, modifier: Modifier?, meta: String?, lead: Any?, end: Any?, titleColor: Any, metaColor: Any,
    titleMaxLines: Int, metaMaxLines: Int, titleStyle: androidx.compose.ui.text.TextStyle?, onRemove: (() -> Unit)?,
    removeLabel: String?, menu: List<String>?, onMenu: ((String) -> Unit)?, onClick: (() -> Unit)?,
    composer: Composer, changed: Int, changed1: Int, default: Int,
) = lowered(composer, changed) {
    PrRow(
        title, modifier ?: Modifier, meta, lead?.let { handed(it) }, end?.let { handed(it) },
        titleColor as? Color ?: Color.Unspecified, metaColor as? Color ?: Color.Unspecified,
        titleMaxLines.takeIf { it > 0 } ?: 1, metaMaxLines.takeIf { it > 0 } ?: 1, titleStyle,
        onRemove, removeLabel ?: "Remove", menu ?: emptyList(), onMenu ?: {}, onClick,
    )
}

/** [SiteIcon] for lowered callers; a masked size is the 24dp of a row's lead. */
fun SiteIcon(host: String, size: Float, fetch: Boolean, composer: Composer, changed: Int, default: Int) =
    lowered(composer, changed) { SiteIcon(host, if (default and 2 != 0) 24.dp else size.dp, if (default and 4 != 0) true else fetch) }

/**
 * material3's Text(String) under its JVM name, in the argument shape the lowered callers pass:
 * the text, the modifier, the colour (a Color, or 0L for none) and the style, the parameters
 * between them at their defaults. [default] is Text's own mask: bit 1 the modifier, bit 2 the
 * colour, bit 17 the style.
 */
@Suppress("UNUSED_PARAMETER", "FunctionName")
fun Text_Nvy7gAk(
    text: String, modifier: Modifier?, color: Any, fontSize: Long, letterSpacing: Long, textDecoration: Any?,
    lineHeight: Long, overflow: Int, softWrap: Boolean, maxLines: Int, minLines: Int, style: androidx.compose.ui.text.TextStyle?,
    composer: Composer, changed: Int, changed1: Int, default: Int,
) = lowered(composer, changed) {
    androidx.compose.material3.Text(
        text,
        modifier = if (default and 2 != 0) Modifier else modifier ?: Modifier,
        color = if (default and 4 != 0 || color !is androidx.compose.ui.graphics.Color) androidx.compose.ui.graphics.Color.Unspecified else color,
        style = if (default and 0x20000 != 0 || style == null) androidx.compose.material3.LocalTextStyle.current else style,
    )
}

/**
 * [EndValue] under its JVM name, as lowered callers pass it: the text and the tint (a Color, or
 * 0L for none). [default]: bit 1 the tint.
 */
@Suppress("FunctionName")
fun EndValue_iJQMabo(text: String, tint: Any, composer: Composer, changed: Int, default: Int) =
    lowered(composer, changed) {
        EndValue(text, if (default and 2 != 0 || tint !is Color) MaterialTheme.colorScheme.onSurfaceVariant else tint)
    }

/**
 * [com.alvitec.app.ui.Symbol] under its JVM name, as lowered callers pass it: name, modifier,
 * colour (a Color, or 0L for none) and size in dp. [default]: bit 1 the modifier, bit 2 the colour,
 * bit 3 the size.
 */
@Suppress("FunctionName")
fun Symbol_MBs18nI(name: String, modifier: Modifier?, color: Any, size: Float, composer: Composer, changed: Int, default: Int) =
    lowered(composer, changed) {
        com.alvitec.app.ui.Symbol(
            name,
            if (default and 2 != 0) Modifier else modifier ?: Modifier,
            if (default and 4 != 0 || color !is androidx.compose.ui.graphics.Color) androidx.compose.material3.LocalContentColor.current else color,
            if (default and 8 != 0) androidx.compose.ui.unit.Dp(24f) else androidx.compose.ui.unit.Dp(size),
        )
    }

/**
 * [KitGlyph] under its JVM name, as lowered callers pass it: name, modifier, tint (a Color, or 0L
 * for none), size in dp and filled. [default]: bit 1 the modifier, bit 2 the tint, bit 3 the size,
 * bit 4 filled.
 */
@Suppress("FunctionName")
fun KitGlyph_zTRkEkM(name: String, modifier: Modifier?, tint: Any, size: Float, filled: Boolean, composer: Composer, changed: Int, default: Int) =
    lowered(composer, changed) {
        KitGlyph(
            name,
            if (default and 2 != 0) Modifier else modifier ?: Modifier,
            if (default and 4 != 0 || tint !is androidx.compose.ui.graphics.Color) androidx.compose.material3.MaterialTheme.colorScheme.onSurface else tint,
            if (default and 8 != 0) androidx.compose.ui.unit.Dp(24f) else androidx.compose.ui.unit.Dp(size),
            if (default and 16 != 0) false else filled,
        )
    }

// ── Kit ──────────────────────────────────────────────────────────────
// Bridges to the kit composables that the sheets' lowered callbacks (SheetWiringLambda3) name as
// Kit.Chevron, Kit.AnswerBody and RowsKt.Lead.

/** [Kit.Chevron] for lowered callers. */
fun Chevron(opens: Opens, composer: Composer, changed: Int): Unit = lowered(composer, changed) { Kit.Chevron(opens) }

/** [Lead] for lowered callers. */
fun Lead(ui: LeadUi, composer: Composer, changed: Int): Unit = lowered(composer, changed) { Lead(ui) }

/** [Kit.AnswerBody] for lowered callers; a null [modifier] is the plain one. */
fun AnswerBody(text: String, modifier: Modifier?, composer: Composer, changed: Int): Unit =
    lowered(composer, changed) { Kit.AnswerBody(text, modifier ?: Modifier) }

// ── Layout ───────────────────────────────────────────────────────────
// Bridges for the inlined Row node that WiringLambda6 kind 25 (the private session's end row)
// spells out, and for the edit form's app chips in their flow row and its password eye.

/**
 * Modifier.padding in dp under its JVM name; the `$default` mask leaves a side at 0 dp (bit 1
 * start, 2 top, 4 end, 8 bottom).
 */
@Suppress("FunctionName")
fun `padding_qDBjuR0$default`(modifier: Modifier, start: Float, top: Float, end: Float, bottom: Float, default: Int): Modifier =
    modifier.padding(
        androidx.compose.ui.unit.Dp(if (default and 1 != 0) 0f else start),
        androidx.compose.ui.unit.Dp(if (default and 2 != 0) 0f else top),
        androidx.compose.ui.unit.Dp(if (default and 4 != 0) 0f else end),
        androidx.compose.ui.unit.Dp(if (default and 8 != 0) 0f else bottom),
    )

/**
 * [androidx.compose.foundation.layout.FlowRow] for lowered callers: the modifier, the horizontal
 * arrangement and the content, the rest at their defaults (the callers' `$default` mask).
 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
fun loweredFlowRow(
    modifier: Modifier,
    horizontal: androidx.compose.foundation.layout.Arrangement.Horizontal,
    content: Any,
    composer: Composer,
    changed: Int,
) = lowered(composer, changed) { androidx.compose.foundation.layout.FlowRow(modifier, horizontal, content = handed(content)) }

/** material3's InputChip for lowered callers, with its label, modifier and trailing icon. */
fun loweredInputChip(
    onClick: () -> Unit,
    label: Any,
    modifier: Modifier,
    selected: Boolean,
    trailingIcon: Any?,
    composer: Composer,
    changed: Int,
) = lowered(composer, changed) {
    val trailing: (@Composable () -> Unit)? = if (trailingIcon == null) null else handed(trailingIcon)
    androidx.compose.material3.InputChip(selected, onClick, handed(label), modifier, trailingIcon = trailing)
}

/** material3's IconButton for lowered callers, with its modifier and content, the rest at their defaults. */
fun loweredIconButton(onClick: () -> Unit, modifier: Modifier, content: Any, composer: Composer, changed: Int) =
    lowered(composer, changed) { androidx.compose.material3.IconButton(onClick, modifier, content = handed(content)) }

/** The measure policy Row remembers for its arrangement and alignment, for lowered callers. */
internal fun rowMeasurePolicy(
    horizontal: androidx.compose.foundation.layout.Arrangement.Horizontal,
    vertical: androidx.compose.ui.Alignment.Vertical,
    composer: Composer,
    changed: Int,
): androidx.compose.foundation.layout.RowMeasurePolicy =
    composed(composer) { androidx.compose.foundation.layout.rowMeasurePolicy(horizontal, vertical) }
        as androidx.compose.foundation.layout.RowMeasurePolicy

/** The modifier with its composed parts resolved in [composer], as a layout node takes it. */
fun androidx.compose.ui.AbsoluteAlignment.materializeModifier(composer: Composer, modifier: Modifier): Modifier =
    composer.materialize(modifier)

/** Compose's node updater as lowered callers spell it (set-impl, reconcile-impl). */
internal object LoweredUpdater {
    /** Sets [value] on the node through [block] when it changed or the node is new. */
    fun <T> set_impl(composer: Composer, value: T, block: androidx.compose.ui.node.ComposeUiNode.(T) -> Unit) =
        androidx.compose.runtime.Updater<androidx.compose.ui.node.ComposeUiNode>(composer).set(value, block)

    /** The node's values are all set through [set_impl]; nothing is left to reconcile. */
    fun reconcile_impl(composer: Composer) = Unit
}

/** The icon before the private session's end row's label: the kit's close symbol. */
internal val Kit.`_lambda$_101982204`: androidx.compose.runtime.internal.ComposableLambdaImpl
    get() = androidx.compose.runtime.internal.ComposableLambdaImpl(101982204, false, endPrivateIcon)

private val endPrivateIcon: @Composable () -> Unit = { com.alvitec.app.ui.Symbol("close") }
