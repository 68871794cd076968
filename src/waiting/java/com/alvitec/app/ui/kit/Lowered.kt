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
