/*
 * Six fixed composable lambdas of the press menu screen, moved unchanged out of PressMenuKt.kt: their
 * bodies sat in classes that the release build merged under other names (a lambda of Needs and
 * one of the HTTP client's retry settings), which no file holds, and nothing reads these fields.
 * This file stays out of the build.
 */
@file:JvmMultifileClass
@file:JvmName("PressMenuKt")

package com.alvitec.app.ui.screens

import androidx.compose.runtime.internal.composableLambdaInstance
import com.alvitec.core.agents.`Needs$$ExternalSyntheticLambda1`
import io.ktor.client.plugins.`HttpRequestRetryConfig$$ExternalSyntheticLambda1`

/**
 * This entry takes its body from a wrapper outside the UI kit. Which body runs still depends only
 * on the wrapper class and its index, here 1.
 */
val `_lambda$_1087383909` =
    composableLambdaInstance(
        -1087383909,
        false,
        `Needs$$ExternalSyntheticLambda1`(1),
    )

/**
 * Index 1 here is unrelated to index 1 on the Needs wrapper above, because an index only has
 * meaning within its own class.
 */
val `_lambda$_841041752` =
    composableLambdaInstance(
        -841041752,
        false,
        `HttpRequestRetryConfig$$ExternalSyntheticLambda1`(1),
    )

val `_lambda$_150947442` =
    composableLambdaInstance(
        -150947442,
        false,
        `HttpRequestRetryConfig$$ExternalSyntheticLambda1`(2),
    )

val `lambda$1961773069` =
    composableLambdaInstance(
        1961773069,
        false,
        `Needs$$ExternalSyntheticLambda1`(2),
    )

/**
 * This is the last HttpRequestRetryConfig wrapper. That class and the Needs wrapper each supply
 * indices 1 to 3 in this file.
 */
val `lambda$1559060728` =
    composableLambdaInstance(
        1559060728,
        false,
        `HttpRequestRetryConfig$$ExternalSyntheticLambda1`(3),
    )

/**
 * The key -472669 is much smaller in magnitude than the others, but only its uniqueness among
 * these instances matters to the composition.
 */
val `_lambda$_472669` =
    composableLambdaInstance(
        -472669,
        false,
        `Needs$$ExternalSyntheticLambda1`(3),
    )
