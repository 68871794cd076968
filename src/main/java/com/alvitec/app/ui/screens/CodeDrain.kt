/*
 * The drain above the 2-step codes: a thin bar that empties as the current 30-second code period
 * runs out and fills again when the codes change, so one glance tells how long the shown codes
 * still hold. At 12 seconds into a period the bar stands at 60 %.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.kit.MiniProgress
import com.alvitec.app.ui.kit.lowered
import kotlinx.coroutines.delay

// The period of the codes the list shows, in milliseconds; the vault's codes use 30 seconds.
private const val PERIOD = 30_000L

/** The part of the current code period that is left, as a bar across the codes block. */
@Composable
fun CodeDrain() {
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The clock ticks every second while the drain is shown.
    LaunchedEffect(Unit) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1_000)
        }
    }
    MiniProgress(1f - (now % PERIOD) / PERIOD.toFloat(), Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp))
}

/** [CodeDrain] for lowered callers, which hand the flags before the composer. */
fun CodeDrain(changed: Int, composer: Composer) = lowered(composer, changed) { CodeDrain() }

/** The drain as a lazy-list item, as the passwords list adds it under the codes header. */
val codesDrainContent: @Composable LazyItemScope.() -> Unit = { CodeDrain() }
