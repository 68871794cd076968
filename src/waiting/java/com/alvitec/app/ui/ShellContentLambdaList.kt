/*
 * The passwords-list body that R8 merged into ShellContentLambda as its id 1: a LazyColumn over the
 * locked or open list state, whose items come from ShellLambda5. Nothing creates that id, and
 * ShellLambda5, the item builder, is not in the first commit; LivePasswords draws the list. So this
 * file stays out of the build.
 */
@file:Suppress("EXPOSED_PARAMETER_TYPE", "EXPOSED_PROPERTY_TYPE", "EXPOSED_FUNCTION_RETURN_TYPE")

package com.alvitec.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.kit.composed
import com.alvitec.app.ui.screens.PasswordsState

/** Id 1 of [ShellContentLambda]: p1 is the composer and p2 the changed flags. */
@Suppress("UNCHECKED_CAST")
internal fun ShellContentLambda.passwordsList(p1: Any?, p2: Any?) {
    val empty = Composer.Empty
    val passwordsState = `f$0` as PasswordsState
    val lockedListState = `f$1` as LazyListState
    val openListState = `f$2` as LazyListState
    val composer = p1 as GapComposer
    val changed = p2 as Int
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      val element = Modifier.fillMaxSize()
      // Each mode keeps its own list state. For example, locked = true uses the f$1 state, so
      // the open list's scroll position is left untouched.
      val listState = if (passwordsState.locked) lockedListState else openListState
      // Only the bottom gets 72 of padding, keeping the last items clear of overlapping
      // controls.
      val contentPadding = PaddingValues(bottom = 72.dp)
      // The list block is rebuilt when any compared field changes. passwordsState is checked
      // by instance and the others by value. Every call runs because `or` does not
      // short-circuit.
      val inputsChanged = composer.changed(`f$6`) or composer.changedInstance(passwordsState) or
          composer.changed(`f$3`) or composer.changed(`f$4`) or
          composer.changed(`f$5`) or composer.changed(`f$7`) or
          composer.changed(`f$8`) or composer.changed(`f$9`) or
          composer.changed(`f$12`) or composer.changed(`f$13`) or
          composer.changed(`f$14`) or composer.changed(`f$16`) or
          composer.changed(`f$17`) or composer.changed(`f$18`) or
          composer.changed(`f$15`)
      var listContent = composer.rememberedValue()
      if (inputsChanged || listContent === empty) {
        val lambda = ShellLambda5()
        listContent = lambda
        // The indexes differ between the two classes. For example, f$10 goes to
        // ShellLambda5.f$6 and f$15 to ShellLambda5.f$11, so both sides must change together.
        lambda.`f$0` = passwordsState
        lambda.`f$1` = `f$6`
        lambda.`f$2` = `f$3`
        lambda.`f$6` = `f$10`
        lambda.`f$3` = `f$4`
        lambda.`f$7` = `f$11`
        lambda.`f$4` = `f$5`
        lambda.`f$5` = `f$8`
        lambda.`f$8` = `f$7`
        lambda.`f$9` = `f$9`
        lambda.`f$10` = `f$12`
        lambda.`f$12` = `f$13`
        lambda.`f$13` = `f$14`
        lambda.`f$14` = `f$16`
        lambda.`f$15` = `f$17`
        lambda.`f$16` = `f$18`
        lambda.`f$11` = `f$15`
        composer.updateRememberedValue(listContent)
      }
      // The LazyColumn fills the whole size and uses the selected list state, the padding and
      // the remembered item block.
      val items = listContent as LazyListScope.() -> Unit
      composed(composer) { LazyColumn(element, listState, contentPadding, content = items) }
    } else {
      composer.skipToGroupEnd()
    }
}
