/*
 * Runs the stored function f0 and, depending on id, returns its result, its result cast to Offset,
 * or Unit. Case 4 also writes progress semantics to the receiver passed in. f0 must be set before
 * invoke, because reading an unset lateinit property throws.
 */
package com.alvitec.core.vault

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.progressBarRangeInfo

class VaultFunctionLambda(val id: Int) : (Any?) -> Any? {
    lateinit var f0: () -> Any?
    override fun invoke(p1: Any?): Any? = when (id) {
        0 -> {
            f0()
        }
        1 -> {
            f0() as Offset
        }
        2 -> {
            f0() as Offset
        }
        3 -> {
            f0()
            Unit
        }
        4 -> {
            // A NaN progress is reported as 0.
            val progress = (f0() as Float).takeUnless { it.isNaN() } ?: 0f
            (p1 as SemanticsPropertyReceiver).progressBarRangeInfo = ProgressBarRangeInfo(progress, 0f..1f)
            Unit
        }
        5 -> {
            f0()
            Unit
        }
        6 -> {
            f0()
            Unit
        }
        else -> {
            f0()
            Unit
        }
    }
}
