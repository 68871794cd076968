/*
 * Bridges from lowered (decompiled-form) Compose code to composables. Lowered Kotlin can't call a
 * @Composable with an explicit composer, so each bridge is a plain function that takes the
 * caller's composer and runs a @Composable lambda through the function-type ABI, where a
 * @Composable () -> T is a (Composer, Int) -> T.
 */
@file:JvmName("Lowered")

package com.alvitec.app.ui.kit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Runs [body] in [composer], as a lowered caller's inline call would; the result is the body's.
 * The lambda opens its own restart group, so a caller's group structure stays balanced.
 */
@Suppress("UNCHECKED_CAST")
fun <T> composed(composer: Composer, body: @Composable () -> T): T =
    (body as (Composer, Int) -> T)(composer, 0)
