/*
 * Bridges from lowered (decompiled-form) Compose code to composables. Lowered Kotlin calls a
 * composable with an explicit composer and change flags, which the Kotlin front end does not
 * allow. Each bridge here is a plain function taking the caller's arguments plus the Composer and
 * its Int flags; it wraps the composable call in a @Composable lambda and invokes that lambda
 * through the function-type ABI (a composable lambda of no parameters is a Function2 of the
 * composer and the flags), so the call lands in the real composable with the caller's composer.
 * Where the caller hands a `$default` mask, the masked parameters take their default values.
 * Callers in every UI package append here; one bridge per function.
 */
@file:JvmName("Lowered")
@file:Suppress("UNCHECKED_CAST")

package com.alvitec.app.ui.kit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/** Runs [body] as a composable with the caller's [composer] and [changed] flags. */
fun lowered(composer: Composer, changed: Int, body: @Composable () -> Unit) {
    (body as (Composer, Int) -> Unit).invoke(composer, changed)
}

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

/** Runs [body] as a composable that returns a value, such as a remembered state, for lowered callers. */
fun <T> loweredValue(composer: Composer, changed: Int, body: @Composable () -> T): T =
    (body as (Composer, Int) -> T).invoke(composer, changed)

/** [PrDialog] for lowered callers; bits 4 to 7 of [default] leave dismiss, its action, icon and danger at their defaults. */
fun PrDialog(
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
) = lowered(composer, changed) {
    PrDialog(
        title, onDismiss, confirm, onConfirm,
        if (default and 16 != 0) null else dismiss,
        if (default and 32 != 0) null else onDismissAction,
        if (default and 64 != 0) null else icon,
        if (default and 128 != 0) false else danger,
        content,
    )
}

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
