/*
 * Shared Compose building blocks for the browser screens. A page-raised dialog reports its outcome
 * through one callback. A rendered page turns the Material colour scheme into CSS variables for
 * the renderer's view. A secure-window effect sets FLAG_SECURE and pauses the screen reader while
 * composed. A sign-in screen submits a token from a coroutine and shows any error text the submit
 * call returns.
 */
package com.alvitec.app.ui

import android.view.View
import android.view.WindowManager
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.viewinterop.AndroidView
import com.alvitec.app.custom.Renderer
import com.alvitec.app.ui.kit.PrDialog
import com.alvitec.app.wiring
import com.alvitec.core.browser.PageDialog
import kotlinx.coroutines.launch

@Composable
fun PageDialogBox(dialog: PageDialog, onResult: (Boolean, String?) -> Unit) {
    val kind = dialog.kind
    // Seeded once from the dialog's default text, or empty when it has none, and holds what the
    // user types.
    val input = remember { mutableStateOf(dialog.defaultText ?: "") }
    val leave = kind == PageDialog.Kind.Leave
    // Dismissing and the negative button both report (false, null). The confirm button always
    // reports true with the current input, even for alerts and leave prompts where no text is
    // entered.
    PrDialog(
        if (leave) "Leave this page?" else "The page says",
        { onResult(false, null) },
        if (leave) "Leave" else "OK",
        { onResult(true, input.value) },
        // Alerts only offer the confirm button.
        if (kind == PageDialog.Kind.Alert) null else if (leave) "Stay" else "Cancel",
        { onResult(false, null) },
    ) {
        PageDialogBody(dialog, input)
    }
}

@Composable
fun RenderedPage(
    renderer: Renderer,
    html: String,
    baseUrl: String?,
    scrollY: Int,
    modifier: Modifier,
    textZoom: Int,
    onViewReleased: ((View) -> Unit)?,
    onLink: ((String) -> Unit)?,
    onReady: (View) -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    // The theme's colours as CSS custom properties, paired with whether the surface is dark.
    val theme = remember(colorScheme) {
        // Each colour becomes "--name:#RRGGBB;" with alpha masked off, so an opaque surface of
        // 0xFF1C1B1F yields "--surface:#1C1B1F;". The pieces are joined with no separator.
        val css = listOf(
            "surface" to colorScheme.surface,
            "on-surface" to colorScheme.onSurface,
            "on-surface-variant" to colorScheme.onSurfaceVariant,
            "primary" to colorScheme.primary,
            "on-primary" to colorScheme.onPrimary,
            "primary-container" to colorScheme.primaryContainer,
            "on-primary-container" to colorScheme.onPrimaryContainer,
            "secondary-container" to colorScheme.secondaryContainer,
            "on-secondary-container" to colorScheme.onSecondaryContainer,
            "tertiary" to colorScheme.tertiary,
            "tertiary-container" to colorScheme.tertiaryContainer,
            "on-tertiary-container" to colorScheme.onTertiaryContainer,
            "surface-container-lowest" to colorScheme.surfaceContainerLowest,
            "surface-container-low" to colorScheme.surfaceContainerLow,
            "surface-container" to colorScheme.surfaceContainer,
            "surface-container-high" to colorScheme.surfaceContainerHigh,
            "surface-container-highest" to colorScheme.surfaceContainerHighest,
            "outline" to colorScheme.outline,
            "outline-variant" to colorScheme.outlineVariant,
            "error" to colorScheme.error,
            "on-error" to colorScheme.onError,
            "error-container" to colorScheme.errorContainer,
            "on-error-container" to colorScheme.onErrorContainer,
            "inverse-surface" to colorScheme.inverseSurface,
            "inverse-on-surface" to colorScheme.inverseOnSurface,
            "inverse-primary" to colorScheme.inversePrimary,
        ).joinToString("") { (name, color) -> "--$name:#%06X;".format(color.toArgb() and 0xFFFFFF) }
        // Surface luminance below 0.5 counts as a dark theme; this flag goes to the renderer with
        // the CSS.
        css to (colorScheme.surface.luminance() < 0.5f)
    }
    // Changing html, baseUrl or theme drops the old AndroidView, which triggers onRelease, and
    // runs the factory again. textZoom, onReady and onLink are read only when a view is created,
    // so changing them alone does not rebuild it.
    key(html, baseUrl, theme) {
        // update runs on every recomposition and pushes the latest scrollY onto the existing view.
        AndroidView(
            factory = { context ->
                renderer.createView(context, theme.first, theme.second, onReady, onLink, html, textZoom)
            },
            modifier = modifier.fillMaxSize(),
            onRelease = { view -> onViewReleased?.invoke(view) },
            update = { view -> view.scrollY = scrollY },
        )
    }
}

@Composable
fun SecureWindow() {
    val activity = LocalActivity.current
    val screenReader = LocalContext.current.wiring.screenReader
    // The screen reader stays paused for as long as this composable is in the tree and resumes
    // when it leaves.
    DisposableEffect(screenReader) {
        screenReader.pause()
        onDispose { screenReader.resume() }
    }
    DisposableEffect(activity) {
        // Does nothing when there is no activity. The flag is removed on dispose so it only covers
        // this composable's lifetime.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose { activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }
}

@Composable
fun SignInScreen(onSignIn: suspend (String) -> String?) {
    // Only the token survives configuration changes; busy and error start fresh.
    val token = rememberSaveable { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val requester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Keyed on Unit, so focus and the keyboard are requested once on first composition.
    LaunchedEffect(Unit) {
        requester.requestFocus()
        keyboard?.show()
    }
    val submit: () -> Unit = {
        scope.launch {
            busy.value = true
            // onSignIn returns an error message, or null on success, which clears any earlier
            // error.
            error.value = onSignIn(token.value)
            busy.value = false
        }
    }
    Surface(Modifier.fillMaxSize()) {
        SignInForm(requester, token, busy, error, submit)
    }
}
