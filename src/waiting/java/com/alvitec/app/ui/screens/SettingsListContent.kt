/*
 * Builds the settings screen's lazy list from a PasswordScreensContent(1) object, which is filled
 * with the five handlers, three states and the color scheme and then used as the list's content.
 * The object is remembered, so it is kept across recompositions until one of its keys changes.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

/** The settings screen's body: one full-size list, padded at the bottom, built from [settings]. */
@Suppress("UNCHECKED_CAST")
internal fun settingsListContent(
    firstHandler: Function1<*, *>,
    secondHandler: Function1<*, *>,
    thirdHandler: Function1<*, *>,
    fourthHandler: Function1<*, *>,
    fifthHandler: Function1<*, *>,
    settings: SettingsState,
    scheme: ColorScheme,
    firstState: MutableState<*>,
    secondState: MutableState<*>,
    thirdState: MutableState<*>,
): @Composable () -> Unit = {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 72.dp),
        content = remember(settings, firstHandler, scheme, secondHandler, thirdHandler, fourthHandler, fifthHandler) {
            // The remembered object is cast unchecked to a LazyListScope receiver function, so
            // PasswordScreensContent must implement that function type or the cast fails when the
            // list is built.
            PasswordScreensContent(1).also {
                it.settings = settings
                it.firstHandler = firstHandler
                it.scheme = scheme
                it.secondHandler = secondHandler
                // The three MutableState fields are not remember keys, so only a change to
                // settings, scheme or a handler rebuilds the object with newly passed states.
                it.firstState = firstState
                it.thirdHandler = thirdHandler
                it.secondState = secondState
                it.fourthHandler = fourthHandler
                it.fifthHandler = fifthHandler
                it.thirdState = thirdState
            }
        } as LazyListScope.() -> Unit,
    )
}
