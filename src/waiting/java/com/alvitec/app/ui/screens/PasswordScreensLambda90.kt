/*
 * Lays out the item screen as a full-size LazyColumn on list state f0. Its content is a remembered
 * PasswordScreensLambda14 that holds item state f8, the callbacks and two mutable states. That
 * content object is rebuilt only when one of its keys changes, so unchanged recompositions hand
 * LazyColumn the same builder instance.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class PasswordScreensLambda90 : Function2<Composer, Int, Unit> {

    lateinit var f0: LazyListState

    lateinit var f1: Function0<Unit>

    lateinit var f2: Function1<PasswordItemState, Unit>

    lateinit var f3: Function0<Unit>

    lateinit var f4: Function1<Portion, Unit>

    lateinit var f5: Function1<String, Unit>

    lateinit var f6: Function1<String, Unit>

    lateinit var f7: Function1<String, Unit>

    lateinit var f8: PasswordItemState

    lateinit var f9: MutableState<ItemDeletion>

    lateinit var f10: MutableState<TrashControl>

    override fun invoke(composer: Composer, i: Int) {
        // Skips when the low two bits of i are exactly 2, keeping the previous column.
        if (composer.shouldExecute((i and 3) != 2, i and 1)) {
            val modifier = Modifier.fillMaxSize()
            // Adds 72dp of scroll space below the last item.
            val padding = PaddingValues(bottom = 72.dp)
            // f10 is captured but not part of the remember keys
            val keysChanged = composer.changedInstance(f8) or composer.changed(f1) or composer.changed(f2) or
                composer.changed(f3) or composer.changed(f4) or composer.changed(f5) or
                composer.changed(f6) or composer.changed(f9) or composer.changed(f7)
            // changedInstance compares f8 by reference, and changed compares the others by
            // equality; any true result, or Composer.Empty on first composition, rebuilds the
            // content.
            var content = composer.rememberedValue()
            if (keysChanged || content === Composer.Empty) {
                // The fields do not map one-to-one: f10 goes to it.f3, f3 to f4, f4 to f6, f6 to
                // f7, f9 to f8 and f7 to f9. Reordering these assignments hands the content the
                // wrong callback or state.
                content = PasswordScreensLambda14(0).also {
                    it.f0 = f8
                    it.f1 = f1
                    it.f2 = f2
                    it.f3 = f10
                    it.f4 = f3
                    it.f5 = f5
                    it.f6 = f4
                    it.f7 = f6
                    it.f8 = f9
                    it.f9 = f7
                }
                composer.updateRememberedValue(content)
            }
            // The remembered value is stored untyped, so it is cast back to the LazyListScope
            // builder that LazyColumn expects.
            LazyColumn(
                modifier = modifier,
                state = f0,
                contentPadding = padding,
                content = content as Function1<LazyListScope, Unit>,
            )
        } else {
            composer.skipToGroupEnd()
        }
    }
}
