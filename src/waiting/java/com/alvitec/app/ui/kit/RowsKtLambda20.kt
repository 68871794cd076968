/*
 * Holds up to three captured values and an int, and on invoke re-calls one of twenty-four
 * composables chosen by classId. It casts first, second and third to that target's parameter
 * types. The fields must be filled before invoke runs, either directly or through the secondary
 * constructor for id 17. The mapping from fields to parameters differs for each id, so first,
 * second and third do not follow the callee's argument order.
 */
package com.alvitec.app.ui.kit

import androidx.compose.foundation.contextmenu.ContextMenuColors
import androidx.compose.foundation.contextmenu.ContextMenuUiKt
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.lazy.LazyListItemProviderImpl
import androidx.compose.foundation.lazy.layout.LazyLayoutKt
import androidx.compose.foundation.lazy.layout.LazySaveableStateHolder
import androidx.compose.foundation.text.TextLinkScope
import androidx.compose.foundation.text.contextmenu.data.TextContextMenuSession
import androidx.compose.foundation.text.contextmenu.internal.DefaultTextContextMenuDropdownProvider_androidKt
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuDataProvider
import androidx.compose.foundation.text.selection.OffsetProvider
import androidx.compose.foundation.text.selection.SelectionState
import androidx.compose.foundation.text.selection.SimpleLayoutKt
import androidx.compose.material3.ScrimKt
import androidx.compose.material3.SnackbarHostState.SnackbarDataImpl
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.saveable.SaveableStateHolderImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.RulerKt
import androidx.compose.ui.layout.SubcomposeLayoutState
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import androidx.lifecycle.compose.LifecycleStartStopEffectScope

import com.alvitec.app.Wiring
import com.alvitec.app.ui.LiveSheetKt
import com.alvitec.app.ui.screens.AccountState
import com.alvitec.app.ui.screens.AnswerActions
import com.alvitec.app.ui.screens.PressMenuKt
import com.alvitec.app.ui.screens.SettingsScreensKt
import com.alvitec.app.ui.screens.ThingsScreensKt
import com.alvitec.core.agents.TaskView
import com.alvitec.core.request.AnswerSheet

import io.ktor.http.URLUtilsKt

import kotlin.math.MathKt

// Restart lambda shared by several composables; classId selects which one is re-invoked.
class RowsKtLambda20(
    @JvmField val classId: Int
) : Function2<GapComposer, Int, Unit> {
    /**
     * The first captured value, whose type depends on classId. For example, it is a String for ids
     * 0, 18, 20, 21 and the fallback, and a Modifier for ids 1, 3, 8 and 10.
     */
    @JvmField
    var first: Any? = null

    /**
     * Usually holds the target's callback or content slot. A value of the wrong type for the id
     * fails its cast in invoke.
     */
    @JvmField
    var second: Any? = null

    /**
     * For id 18 this may be null, because it is cast to Boolean?. For ids 4, 5, 12 and 13 it is
     * passed on without any cast.
     */
    @JvmField
    var third: Any? = null

    /**
     * Mostly the caller's changed flags, which are ORed with 1 before going through
     * updateChangedFlags. For ids 1 and 21 it is a separate trailing argument, for id 4 a
     * positional argument, and for the fallback AddressEdit's plain Int parameter.
     */
    @JvmField
    var bits: Int = 0

    /**
     * Builds the id-17 form for LiveSheet: wiring goes to first, the no-argument callback to
     * second and the one-argument callback to third, which matches the casts in case 17.
     */
    constructor(wiring: Wiring, function: Function0<Unit>, function1: Function1<Any?, Unit>, i: Int) : this(17) {
        this.first = wiring
        this.second = function
        this.third = function1
        this.bits = i
    }

    /**
     * The incoming changed is ignored. Every branch takes its flags from the stored bits or from a
     * constant, so each restart repeats the flags captured when the lambda was built.
     */
    override fun invoke(composer: GapComposer, changed: Int) {
        when (classId) {
            0 -> {
                // With bits = 6, the value 6 or 1 = 7 is passed to updateChangedFlags. Here third,
                // not second, supplies HeaderIcon's second String.
                RowsKt.HeaderIcon(first as String, third as String, second as () -> Unit, composer, Updater.updateChangedFlags(bits or 1))
            }
            1 -> {
                // Only the constant 1 goes through updateChangedFlags, and bits is passed
                // unchanged as the last argument.
                ContextMenuUiKt.ContextMenuColumnBuilder(first as Modifier, third as ContextMenuColors, second as Function1<Any?, Unit>, composer, Updater.updateChangedFlags(1), bits)
            }
            2 -> {
                ContextMenuUiKt.ContextMenuColumn(first as ContextMenuColors, third as Modifier, second as ComposableLambdaImpl, composer, Updater.updateChangedFlags(bits or 1))
            }
            3 -> {
                OffsetKt.BoxWithConstraints(first as Modifier, third as Alignment, second as ComposableLambdaImpl, composer, Updater.updateChangedFlags(bits or 1))
            }
            4 -> {
                LazyLayoutKt.SkippableItem_JVlU9Rs(first as LazyListItemProviderImpl, third, bits, second, composer, Updater.updateChangedFlags(1))
            }
            5 -> {
                (first as LazySaveableStateHolder).SaveableStateProvider(third, second as ComposableLambdaImpl, composer, Updater.updateChangedFlags(bits or 1))
            }
            6 -> {
                (first as TextLinkScope).StyleAnnotation(third as Array<Any?>, second as Function1<Any?, Any?>, composer, Updater.updateChangedFlags(bits or 1))
            }
            7 -> {
                DefaultTextContextMenuDropdownProvider_androidKt.OpenContextMenu(first as TextContextMenuSession, third as TextContextMenuDataProvider, second as () -> Unit, composer, Updater.updateChangedFlags(bits or 1))
            }
            8 -> {
                MathKt.ProvideBasicTextContextMenu(first as Modifier, third as ProvidableCompositionLocal<*>, second as ComposableLambdaImpl, composer, Updater.updateChangedFlags(bits or 1))
            }
            9 -> {
                SimpleLayoutKt.HandlePopup(first as OffsetProvider, third as Alignment, second as ComposableLambdaImpl, composer, Updater.updateChangedFlags(bits or 1))
            }
            10 -> {
                SimpleLayoutKt.SelectionContainer(first as Modifier, third as SelectionState, second as ComposableLambdaImpl, composer, Updater.updateChangedFlags(bits or 1))
            }
            11 -> {
                ScrimKt.FadeInFadeOutWithScale(first as SnackbarDataImpl, third as Modifier, second as Function3<Any?, GapComposer, Int, Unit>, composer, Updater.updateChangedFlags(bits or 1))
            }
            // Here the OR with 1 is applied after updateChangedFlags, so the value passed always
            // has bit 0 set, whatever updateChangedFlags returns.
            12 -> {
                (first as ComposableLambdaImpl).invoke(third, second, composer, Updater.updateChangedFlags(bits) or 1)
            }
            13 -> {
                (first as SaveableStateHolderImpl).SaveableStateProvider(third, second as ComposableLambdaImpl, composer, Updater.updateChangedFlags(bits or 1))
            }
            14 -> {
                RulerKt.SubcomposeLayout(first as SubcomposeLayoutState, third as Modifier, second as Function2<Any?, Any?, Any?>, composer, Updater.updateChangedFlags(bits or 1))
            }
            15 -> {
                URLUtilsKt.LifecycleResumeEffectImpl(first as LifecycleOwner, third as LifecycleResumePauseEffectScope, second as Function1<Any?, Any?>, composer, Updater.updateChangedFlags(bits or 1))
            }
            16 -> {
                URLUtilsKt.LifecycleStartEffectImpl(first as LifecycleOwner, third as LifecycleStartStopEffectScope, second as Function1<Any?, Any?>, composer, Updater.updateChangedFlags(bits or 1))
            }
            17 -> {
                // LiveSheet takes the flags and the composer first, then first, second and third
                // in that order.
                LiveSheetKt.LiveSheet(Updater.updateChangedFlags(bits or 1), composer, first as Wiring, second as () -> Unit, third as (String) -> Unit)
            }
            18 -> {
                Kit.ReviewCheck(Updater.updateChangedFlags(bits or 1), composer, third as Boolean?, first as String, second as (Boolean) -> Unit)
            }
            19 -> {
                PressMenuKt.AnswerSheetContent(first as ColumnScopeInstance, third as AnswerSheet, second as AnswerActions, composer, Updater.updateChangedFlags(bits or 1))
            }
            20 -> {
                PressMenuKt.TopLine(first as String, second as () -> Unit, third as List<String>, composer, Updater.updateChangedFlags(bits or 1))
            }
            21 -> {
                // MonthTotal gets a fixed value through updateChangedFlags rather than the stored
                // flags, and bits is passed separately at the end.
                SettingsScreensKt.MonthTotal(third as AccountState, first as String, second as () -> Unit, composer, Updater.updateChangedFlags(49), bits)
            }
            22 -> {
                PressMenuKt.TaskSheetContent(first as ColumnScopeInstance, third as TaskView, second as AnswerActions, composer, Updater.updateChangedFlags(bits or 1))
            }
            else -> {
                // Every classId not matched above lands here, including negative or out-of-range
                // ones. A wrong id therefore shows up as a cast failure or an AddressEdit call.
                ThingsScreensKt.AddressEdit(first as String, bits, third as (String) -> Unit, second as (String) -> Unit, composer, Updater.updateChangedFlags(1))
            }
        }
    }
}
