/*
 * Holds the six arguments of a LivePicker call so that invoking this object inside a composable
 * composes the same picker again.
 */
package com.alvitec.app.ui

import androidx.compose.runtime.Composable

import com.alvitec.app.Wiring

// Composes LivePicker again with the arguments captured from its last call
class LivePickerCall(
    private val wiring: Wiring,
    private val onPick: (Any?) -> Unit,
    private val onNeedApps: () -> Unit,
    private val fillSelf: String,
    private val imePackage: String,
    private val onDone: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        LivePicker(wiring, onPick, onNeedApps, fillSelf, imePackage, onDone)
    }
}
