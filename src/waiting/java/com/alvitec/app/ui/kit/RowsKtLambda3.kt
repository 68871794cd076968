/*
 * Re-calls TitleAndEnd with the stored weightElement, function3 and composableLambdaImpl. classId
 * is kept, but every value, including unexpected ones, reaches the same call.
 */
package com.alvitec.app.ui.kit

import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl

// Restarts TitleAndEnd; both ids lead to the same call.
class RowsKtLambda3(@JvmField val classId: Int) : Function2<GapComposer, Int, Unit> {
    lateinit var weightElement: LayoutWeightElement

    lateinit var function3: Function3<Any?, GapComposer, Int, Unit>

    lateinit var composableLambdaImpl: ComposableLambdaImpl

    /**
     * Neither the incoming changed nor any stored flags are used; the fixed value 385 goes through
     * updateChangedFlags on every restart. All three lateinit fields must be set before this runs.
     */
    override fun invoke(composer: GapComposer, changed: Int) {
        when (classId) {
            0 -> {
                RowsKt.TitleAndEnd(weightElement, function3, composableLambdaImpl, composer, Updater.updateChangedFlags(385))
            }
            else -> {
                RowsKt.TitleAndEnd(weightElement, function3, composableLambdaImpl, composer, Updater.updateChangedFlags(385))
            }
        }
    }
}
