/*
 * Bridges from lowered (decompiled-form) Compose code to composables. Lowered Kotlin calls a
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.CoroutineScope

/** Runs [body] as a composable with the caller's [composer] and [changed] flags. */
fun lowered(composer: Composer, changed: Int, body: @Composable () -> Unit) {
    (body as (Composer, Int) -> Unit).invoke(composer, 1)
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

/** rememberLauncherForActivityResult(contract, onResult) in [composer]. */
@Suppress("UNCHECKED_CAST")
fun <I, O> loweredLauncher(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
    composer: Composer,
    changed: Int,
): ManagedActivityResultLauncher<I, O> {
    val call: @Composable () -> ManagedActivityResultLauncher<I, O> = { rememberLauncherForActivityResult(contract, onResult) }
    return (call as (Composer, Int) -> ManagedActivityResultLauncher<I, O>)(composer, 1)
}

/** LaunchedEffect(key, block) in [composer]. */
@Suppress("UNCHECKED_CAST")
fun loweredLaunchedEffect(key: Any?, block: suspend CoroutineScope.() -> Unit, composer: Composer, changed: Int) {
    val call: @Composable () -> Unit = { LaunchedEffect(key, block) }
    (call as (Composer, Int) -> Unit)(composer, 1)
}

/**
 * PrDialog in [composer]; bits 5, 6 and 7 of [default] stand for the dismiss action, the icon and
 * the danger flag left at their defaults.
 */
@Suppress("UNCHECKED_CAST")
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
    val call: @Composable () -> Unit = { PrDialog(title, onDismiss, confirm, onConfirm, dismiss, action, glyph, red, content) }
    (call as (Composer, Int) -> Unit)(composer, 1)
}

/**
 * Runs [body] in [composer], as a lowered caller's inline call would; the result is the body's.
 * The lambda opens its own restart group, so a caller's group structure stays balanced.
 */
@Suppress("UNCHECKED_CAST")
fun <T> composed(composer: Composer, body: @Composable () -> T): T =
    (body as (Composer, Int) -> T)(composer, 0)
