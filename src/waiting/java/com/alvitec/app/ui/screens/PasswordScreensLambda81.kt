/*
 * Recomposes PasswordsScreen from captured fields: the passwords state f0, list state f2 and the
 * callbacks f3 to f16, in that order. f17, f18 and f19 are trailing flag arguments. Every lateinit
 * field must be assigned before invoke, or Kotlin throws UninitializedPropertyAccessException.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

class PasswordScreensLambda81 : Function2<Composer, Int, Unit> {

    lateinit var f0: PasswordsState

    lateinit var f2: LazyListState

    lateinit var f3: Function1<PasswordItemState, Unit>

    lateinit var f4: Function1<Portion, Unit>

    lateinit var f5: Function0<Unit>

    lateinit var f6: Function0<Unit>

    lateinit var f7: Function1<FolderState, Unit>

    lateinit var f8: Function1<OrganizeAction, Unit>

    lateinit var f9: Function1<String, Unit>

    lateinit var f10: Function1<String, Unit>

    lateinit var f11: Function1<String, Unit>

    lateinit var f12: Function1<String, Unit>

    lateinit var f13: Function0<Unit>

    lateinit var f14: Function0<Unit>

    lateinit var f15: Function1<CodesUi, Unit>

    lateinit var f16: Function1<String, Unit>

    var f17: Int = 0

    var f18: Int = 0

    var f19: Int = 0

    override fun invoke(composer: Composer, i: Int) {
        // f17 has bit 1 ORed in before updateChangedFlags (f17 = 0 becomes 1), f18 goes through
        // updateChangedFlags unchanged, and f19 is passed raw; the incoming composer flags i are
        // ignored.
        PasswordsScreen(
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
            f11,
            f12,
            f13,
            f14,
            f15,
            f16,
            composer,
            updateChangedFlags(f17 or 1),
            updateChangedFlags(f18),
            f19,
        )
    }
}
