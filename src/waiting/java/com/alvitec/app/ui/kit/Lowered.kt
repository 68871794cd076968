/*
 * Bridges from lowered (compiled-form) Compose code to composables. Lowered Kotlin can't call a
 * @Composable with an explicit composer, so each bridge here takes the caller's arguments plus the
 * Composer and its changed flags, and runs the composable through a @Composable lambda invoked by
 * the function-type ABI, where the lambda's JVM form takes the composer and the flags. The caller's
 * changed flags describe the callee's parameters, not the lambda's, so the lambda is always run
 * (flag 1) and the callee compares its own parameters.
 */
@file:JvmName("Lowered")

package com.alvitec.app.ui.kit

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.CoroutineScope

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
