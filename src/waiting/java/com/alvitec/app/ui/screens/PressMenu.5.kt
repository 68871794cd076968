/*
 * Holds screen-level composables that adapt state objects and callbacks into shared kit
 * components: a password review choice, the password edit frame, a full-size page with placed
 * marks and a menu opened at a press point. Each function only arranges layout, remembered values
 * and callback wiring, and passes the actual drawing on to the components it calls.
 */
package com.alvitec.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.alvitec.app.ui.PagePictures
import com.alvitec.app.ui.kit.AppFrame
import com.alvitec.app.ui.kit.Kit
import com.alvitec.app.ui.kit.PrMenu
import com.alvitec.app.ui.theme.secret
import com.alvitec.core.vault.Option

/**
 * One password option in a review list. Without an explicit choice the
 * title names the item it comes from; with one, the choice is the title
 * and the origin moves into the subtitle.
 */
@Composable
internal fun PasswordChoice(
    option: Option,
    choice: String?,
    onFlip: () -> Unit,
    onPlace: () -> Unit,
) {
    val alternative = option.item
    // With no choice, the origin becomes the title; for an item titled Mail this gives "From
    // “Mail”".
    val name = choice ?: "From “${alternative.title}”"
    Kit.ReviewChoice(
        title = name,
        subtitle = listOfNotNull(choice?.let { "From “${alternative.title}”" }, alternative.site, option.date)
            .joinToString(" · "),
        chosen = option.chosen,
        onChoose = onFlip,
        // An explicit choice is shown in the secret text style.
        nameStyle = if (choice != null) MaterialTheme.typography.secret else null,
        sheetContent = { PasswordChoiceDetail(choice, onPlace) },
    )
}

/**
 * The password edit form, shown inside the app frame with a header
 * built from the state.
 */
@Composable
fun PasswordEditScreen(
    state: PasswordEditState,
    onFieldChange: (Int, String) -> Unit,
    onBodyChange: (TextFieldValue) -> Unit,
    onOpenOptions: () -> Unit,
    onEditOption: (Int) -> Unit,
    onDoneOption: (Int) -> Unit,
    onAddOption: () -> Unit,
    onRemoveOption: (Int) -> Unit,
) {
    // The first lambda fills the frame's navigation slot, and the header is rebuilt from the same
    // state the body gets.
    AppFrame({ PasswordEditNavigation() }, title = { PasswordEditHeader(state) }) {
        PasswordEditBody(
            state = state,
            onFieldChange = onFieldChange,
            onBodyChange = onBodyChange,
            onOpenOptions = onOpenOptions,
            onEditOption = onEditOption,
            onDoneOption = onDoneOption,
            onAddOption = onAddOption,
            onRemove = onRemoveOption,
        )
    }
}

/**
 * A full-size page with its placed marks, laid out within the
 * available constraints above the navigation bar.
 */
@Composable
fun PlacedMark(state: PageState, pictures: PagePictures) {
    val density = LocalDensity.current
    // Remembered so the animated value, starting at 0, survives recomposition instead of
    // resetting.
    val hint = remember { Animatable(0f) }
    // This scope is cancelled when the composable leaves the composition, so coroutines launched
    // on it stop with the screen.
    val scope = rememberCoroutineScope()
    BoxWithConstraints(Modifier.fillMaxSize().navigationBarsPadding()) {
        PlacedMarkContent(density, state, hint, scope, pictures)
    }
}
/**
 * Shows the press menu at the offset worked out from ui.
 */
@Composable
fun PressMenu(ui: PressUi, onLift: () -> Unit, onPress: (Int) -> Unit) {
    // The menu anchors to a zero-sized box at the press offset.
    val anchor: Density.() -> IntOffset = remember(ui) { { pressOffset(ui) } }
    // Because the offset lambda runs at placement, a changed offset moves the box without
    // recomposing it.
    Box(Modifier.offset(anchor).size(0.dp)) {
        // The wrapper is remembered per onPress, so the menu gets the same lambda instance until
        // the callback changes.
        PrMenu(true, ui.items, onLift, ui.header, remember(onPress) { { onPress(it) } })
    }
}
