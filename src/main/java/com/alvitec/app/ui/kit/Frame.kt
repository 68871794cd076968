/*
 * Builds the app's root screen chrome as one column and declares composition locals that screens
 * read. The column's child order sets the vertical order of strip, body and bar. Both locals
 * default to null until an ancestor provides a value.
 */
package com.alvitec.app.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * The whole-app root chrome. A full-size surface column kept clear of the keyboard holds, top to bottom:
 * a strip behind the status bar, the weighted [body] region with an optional [overlay] pinned to its
 * bottom centre, and the [bottomBar] kept clear of the navigation bar.
 */
@Composable
fun AppFrame(
    bottomBar: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    overlay: (@Composable () -> Unit)? = null,
    body: @Composable () -> Unit,
) {
    // Private mode paints the status-bar strip in the inverse surface colour.
    val private = LocalPrivate.current != null
    // The background comes before imePadding, so the surface colour also fills the space the
    // keyboard inset takes.
    Column(modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface).imePadding()) {
        // This box has no content, so its height is only the status-bar inset, coloured by the
        // background set before that padding.
        Box(
            Modifier.fillMaxWidth()
                .then(if (private) Modifier.background(MaterialTheme.colorScheme.inverseSurface) else Modifier)
                .statusBarsPadding()
        )
        // The bounded region: remaining height between the status strip and the bottom bar.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            body()
            // Because it is composed after the body in the same Box, the overlay draws on top of
            // it; with a null overlay this box stays empty.
            Box(Modifier.align(Alignment.BottomCenter)) { overlay?.invoke() }
        }
        // Only the bottom bar takes the navigation-bar inset; the body above fills whatever height
        // remains.
        Column(Modifier.fillMaxWidth().navigationBarsPadding()) { bottomBar() }
    }
}

// The status bar's ink, a state that screens set; null leaves the theme's.
val LocalStatusInk = compositionLocalOf<androidx.compose.runtime.MutableState<Boolean?>> { androidx.compose.runtime.mutableStateOf(null) }

// The current screen's back action, if any.
val LocalScreenBack = compositionLocalOf<(() -> Unit)?> { null }
