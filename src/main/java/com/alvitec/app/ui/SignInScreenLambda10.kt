/*
 * Provides four composable bodies that take one argument, chosen by classId, and all of them read
 * the shared state field. The bodies are a sign-in button label that turns into a spinner, two
 * reset rows, a bordered text-field frame with a clear button, and an empty-search message. Each
 * branch casts p1 to the scope or content it expects, so the caller must pass a matching argument
 * or a ClassCastException is thrown. state must be set before the first invoke.
 */
package com.alvitec.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.kit.GlyphButton
import com.alvitec.app.ui.kit.PrRow
import com.alvitec.app.ui.screens.ProcessFrameLambda5
import com.alvitec.app.ui.screens.resetButPasswordsIcon
import com.alvitec.app.ui.screens.resetEverythingIcon

/* synthetic Compose lambda */ class SignInScreenLambda10(private val classId: Int) : @Composable (Any?) -> Unit {
    /**
     * Case 0 reads state as a Boolean and the last case reads it as a String. Cases 1 to 3 only
     * pass it on to ProcessFrameLambda5 handlers.
     */
    lateinit var state: MutableState<*>
    
    // classId selects which merged lambda body runs
    @Composable
    override operator fun invoke(p1: Any?) {
        when (classId) {
            0 -> with(p1 as RowScope) {
            // While state.value is true, the label is replaced by an 18dp spinner with a 2dp
            // stroke. Any non-Boolean value makes the cast throw.
            if (state.value as Boolean) CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
            ) else Text("Sign in")
        }
            1 -> with(p1 as LazyItemScope) {
            PrRow(
                title = "Reset everything",
                meta = "Deletes all on this phone but the sign-in",
                lead = resetEverythingIcon,
                onClick = remember { ProcessFrameLambda5(8).also { it.state = state } } as () -> Unit,
            )
        }
            2 -> with(p1 as LazyItemScope) {
            PrRow(
                title = "Reset everything but passwords",
                meta = "Keeps passwords and the sign-in",
                lead = resetButPasswordsIcon,
                onClick = remember { ProcessFrameLambda5(14).also { it.state = state } } as () -> Unit,
            )
        }
            3 -> {
            // p1 is the editable text content. Putting it in a weighted Box lets it take all the
            // width left over after the 42dp clear button.
            val innerTextField = p1 as @Composable () -> Unit
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)
                    .border(1.5.dp, MaterialTheme.colorScheme.onSurface, RoundedCornerShape(16.dp))
                    .padding(start = 14.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(modifier = Modifier.weight(1f).padding(vertical = 12.dp)) {
                    innerTextField()
                }
                GlyphButton(
                    "close",
                    "Clear",
                    remember { ProcessFrameLambda5(23).also { it.state = state } } as () -> Unit,
                    buttonSize = 42.dp,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
            else -> with(p1 as LazyItemScope) {
            // Empty or whitespace-only text gives the general message. Otherwise the trimmed query
            // is shown in curly quotes, so "  mail " is shown as “mail”.
            val message =
                if ((state.value as String).isBlank()) "Passwords has nothing that fills this field"
                else "Nothing in Passwords matches \u201C${(state.value as String).trim()}\u201D"
            Text(
                message,
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        }
    }
}
