/*
 * Recomposes PasswordItemScreen from the captured item state, portion, item and field callbacks,
 * list state and deletion state. f11 and f12 carry its flag arguments, and every lateinit field
 * must be set before invoke.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.updateChangedFlags

class PasswordScreensLambda91 : Function2<Composer, Int, Unit> {

    lateinit var f0: PasswordItemState

    lateinit var f2: Function1<Portion, Unit>

    lateinit var f3: Function1<PasswordItemState, Unit>

    lateinit var f4: Function0<Unit>

    lateinit var f5: Function0<Unit>

    lateinit var f6: Function1<Portion, Unit>

    lateinit var f7: Function1<FieldUi, Unit>

    lateinit var f8: Function1<String, Unit>

    lateinit var f9: LazyListState

    lateinit var f10: MutableState<ItemDeletion>

    var f11: Int = 0

    var f12: Int = 0

    override fun invoke(composer: Composer, i: Int) {
        // Arguments go in field order f0 to f10; f2 and f6 share a type, so swapping them compiles
        // but changes which portion callback the screen receives. f11 gets bit 1 ORed in before
        // updateChangedFlags, and f12 does not.
        PasswordItemScreen(
            f0,
            f2,
            f3,
            f4,
            f5,
            f6,
            f7,
            f8,
            f9,
            f10,
            composer,
            updateChangedFlags(f11 or 1),
            updateChangedFlags(f12),
        )
    }
}
