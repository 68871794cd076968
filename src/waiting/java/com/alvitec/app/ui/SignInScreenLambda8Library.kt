/*
 * Compose library bodies that R8 merged into SignInScreenLambda8 (kinds 1 and 2): a composable
 * held in state placed in a Box or a DialogLayout with semantics from the libraries' own synthetic
 * lambdas, which exist in no served library, so this file stays out of the build; Compose's chip
 * and dialog do this work themselves.
 */
package com.alvitec.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.window.DialogLayout
import androidx.compose.material3.`ChipKt$$ExternalSyntheticLambda1`
import androidx.work.`Data$$ExternalSyntheticLambda0`

/** Runs library kind [classId] of SignInScreenLambda8 over its [state]. */
@Composable
internal fun signInScreenLambda8Library(classId: Int, state: MutableState<*>) {
        when (classId) {
            1 -> {
            Box(
                modifier = Modifier.semantics(
                    false,
                    remember { `ChipKt$$ExternalSyntheticLambda1`(13) } as SemanticsPropertyReceiver.() -> Unit,
                ),
                contentAlignment = Alignment.TopStart,
            ) { (state.value as @Composable () -> Unit)() }
        }
            2 -> DialogLayout(
            Modifier.semantics(
                false,
                remember { `Data$$ExternalSyntheticLambda0`(12) } as SemanticsPropertyReceiver.() -> Unit,
            ),
            state.value as @Composable () -> Unit,
        )
        }
}
