/*
 * Recomposes one of two screens by classId: 0 shows GeneratorDialog, and any other id shows
 * PasswordEditScreen. The fields are loosely typed and cast at call time to each target's
 * parameter types, so the same slots carry different meanings per id. f8 gets bit 1 ORed in before
 * updateChangedFlags.
 */
package com.alvitec.app.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

class PasswordScreensLambda94(
    private val classId: Int,
) : Function2<Composer, Int, Unit> {

    lateinit var f0: Any

    lateinit var f1: Function1<Any?, Unit>

    lateinit var f2: Function1<Any?, Unit>

    lateinit var f3: Function1<Any?, Unit>

    lateinit var f4: Function0<Unit>

    lateinit var f5: Function0<Unit>

    lateinit var f6: Function<*>

    lateinit var f7: Function<*>

    var f8: Int = 0

    override fun invoke(composer: Composer, i: Int) {
        when (classId) {
            0 -> {
                // f0 must be a GeneratorState and f6 and f7 must be Function0 here; any other
                // runtime class throws ClassCastException at the cast.
                GeneratorDialog(
                    f0 as GeneratorState,
                    f1,
                    f2,
                    f3,
                    f4,
                    f5,
                    f6 as Function0<Unit>,
                    f7 as Function0<Unit>,
                    composer,
                    updateChangedFlags(f8 or 1),
                )
            }
            else -> {
                // The argument order differs from the dialog: f6, then f1, f4, f2, f3, f5, f7.
                // Generic casts check only the erased Function2 or Function1 type, so wrong
                // parameter types fail later, at the call.
                PasswordEditScreen(
                    f0 as PasswordEditState,
                    f6 as Function2<String?, PasswordEditState, Unit>,
                    f1,
                    f4,
                    f2,
                    f3,
                    f5,
                    f7 as Function1<PasswordEditState, Unit>,
                    composer,
                    updateChangedFlags(f8 or 1),
                )
            }
        }
    }
}
