/*
 * Implements one function object whose classId picks one of many small callbacks around a shared
 * MutableState. Most branches store the argument, or a value derived from it, into that state.
 * Some call a function held in the state, and a few set semantics or return a dispose result.
 * Every branch casts both the argument and the state to its own types, so a classId paired with
 * the wrong input fails at call time.
 */
package com.alvitec.app.ui

import androidx.compose.foundation.text.modifiers.TextAnnotatedStringNode
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.alvitec.core.vault.JavaCrypto

import com.alvitec.app.ui.kit.LineState
import com.alvitec.app.ui.screens.AppChipUi
import com.alvitec.app.ui.screens.CustomFieldUi
import com.alvitec.app.ui.screens.GeneratorState
import com.alvitec.core.vault.PasswordRules

// Shared callback over a MutableState; classId picks what is done with the argument
class LiveFillStateAction(
    private val classId: Int,
    private val state: MutableState<*>? = null,
) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(a: Any?): Any? {
        // A wrong argument or state type throws ClassCastException, and branches that use state!!
        // throw when no state was given.
        when (classId) {
            0 -> (state as MutableState<String>).value = a as String
            // Branches 1, 2 and 5 call the function held in the state with the argument instead of
            // storing the argument.
            1 -> (state!!.value as (Float) -> Unit).invoke(a as Float)
            // The only branch that returns the held function's result. If that function doubles
            // its input, 1.5f returns 3.0f; every other branch returns Unit.
            2 -> return (state!!.value as (Float) -> Float).invoke(a as Float)
            // Stores the substitution while it is showing, otherwise the original text.
            3 -> (state as MutableState<Any?>).value = (a as TextAnnotatedStringNode.TextSubstitutionValue).let { if (it.isShowingSubstitution) it.substitution else it.original }
            // Safe call: when no state was given, this branch does nothing.
            4 -> (state as MutableState<List<*>?>?)?.value = a as List<*>?
            5 -> (state!!.value as (Offset) -> Unit).invoke(a as Offset)
            6 -> (state as MutableState<LayoutCoordinates?>).value = a as LayoutCoordinates
            7 -> (state as MutableState<LayoutCoordinates?>).value = a as LayoutCoordinates
            8 -> (state as MutableState<LayoutCoordinates?>).value = a as LayoutCoordinates
            9 -> (state as MutableState<LayoutCoordinates?>).value = a as LayoutCoordinates
            // Stores the screen position of the layout's local origin.
            10 -> (state as MutableState<Offset?>).value = (a as LayoutCoordinates).localToScreen(Offset.Zero)
            11 -> (state as MutableState<String>).value = a as String
            12 -> (state as MutableState<String>).value = a as String
            13 -> {
                val word = a as String
                val text = state as MutableState<String>
                // Trims both parts, drops empty ones and joins the rest with one space. For
                // example, "  hi " plus "there" gives "hi there", and "" plus "there" gives
                // "there".
                text.value = listOf(text.value.trim(), word.trim()).filter { it.isNotEmpty() }.joinToString(" ")
            }
            14 -> (state as MutableState<String>).value = a as String
            15 -> (state as MutableState<String?>).value = a as String?
            16 -> (state as MutableState<String>).value = a as String
            17 -> {
                a as String
                (state as MutableState<GeneratorState>).value = GeneratorState(JavaCrypto.password(PasswordRules()), 20, true, true)
            }
            18 -> {
                val field = a as CustomFieldUi
                val fields = state as MutableState<List<CustomFieldUi>>
                // Replaces every entry with the same id and keeps the order. If no id matches, the
                // list is unchanged.
                fields.value = fields.value.map { if (it.id == field.id) field else it }
            }
            19 -> {
                val field = a as CustomFieldUi
                val fields = state as MutableState<List<CustomFieldUi>>
                // List minus removes only the first element equal to field.
                fields.value = fields.value - field
            }
            20 -> {
                val chip = a as AppChipUi
                val packages = state as MutableState<List<String>>
                packages.value = packages.value - chip.pkg
            }
            21 -> (state as MutableState<LineState?>).value = a as LineState
            // Stores only the y of the local origin relative to the root.
            22 -> (state as MutableState<Float?>).value = (a as LayoutCoordinates).localToRoot(Offset.Zero).y
            23 -> (state as MutableState<Boolean?>).value = a as Boolean
            24 -> (state as MutableState<String?>).value = a as String
            25 -> {
                val key = a as String
                val keys = state as MutableState<Set<String>>
                // Toggles membership. With {a}, key a gives {} and key b gives {a, b}.
                keys.value = if (key in keys.value) keys.value - key else keys.value + key
            }
            // Returns the dispose result, so the state is cleared to null only when the effect
            // leaves composition.
            26 -> return (a as DisposableEffectScope).onDispose {
                (state as MutableState<String?>).value = null
            }
            // The label reads Hide while the state is true and Show otherwise.
            27 -> (a as SemanticsPropertyReceiver).contentDescription = if (state!!.value as Boolean) "Hide" else "Show"
            28 -> (a as SemanticsPropertyReceiver).contentDescription = if (state!!.value as Boolean) "Hide" else "Show"
            else -> (state as MutableState<String>).value = a as String
        }
        return Unit
    }
}
