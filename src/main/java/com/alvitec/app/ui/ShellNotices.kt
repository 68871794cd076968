/*
 * Small bodies the live screens place inside their frames: the sign-in form, the text of a page's
 * dialog with its prompt field, the notice for an outdated WebView, a wish's preview, the
 * page's band (its WebView and long-press menu), a loose text clip and the age of a history line.
 */
package com.alvitec.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.alvitec.app.Wiring
import com.alvitec.core.browser.BandSlide
import com.alvitec.core.browser.PageDialog
import com.alvitec.core.browser.Tab
import com.alvitec.core.browser.TabState
import com.alvitec.app.ui.kit.WorkLambda0
import com.alvitec.core.translate.Wish

/**
 * The invite code field, labelled with the code's prompt or the [error], and the button that
 * submits, a spinner while [busy]; the label and the button's content are SignInScreenLambda8's
 * and SignInScreenLambda10's first kinds.
 */
@Composable
fun SignInForm(
    requester: FocusRequester,
    token: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    submit: () -> Unit,
) {
    val label = remember { SignInScreenLambda8(0) }.also { it.state = error }
    val content = remember { SignInScreenLambda10(0) }.also { it.state = busy }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Sign in with your invite code", style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(
            token.value, { token.value = it },
            Modifier.fillMaxWidth().padding(top = 16.dp).focusRequester(requester),
            label = { label() }, singleLine = true, isError = error.value != null,
        )
        Button(submit, Modifier.padding(top = 16.dp), enabled = !busy.value && token.value.isNotBlank()) {
            content(this)
        }
    }
}

/** What the page says, with a field for a prompt's answer. */
@Composable
fun PageDialogBody(dialog: PageDialog, input: MutableState<String>) {
    Column {
        Text(dialog.message)
        if (dialog.kind == PageDialog.Kind.Prompt) {
            OutlinedTextField(input.value, { input.value = it }, Modifier.fillMaxWidth().padding(top = 8.dp), singleLine = true)
        }
    }
}

/** The notice that the device's WebView is too old, with [onContinue] as its way on. */
@Composable
fun OldWebViewNotice(onContinue: () -> Unit) {
    remember { SignInScreenLambda0(0) }.also { it.onAction = onContinue }()
}

/** A wish as its dialog shows it: what it does and when it was asked. */
@Composable
fun WishPreview(wish: Wish) {
    Text("${wish.title} · ${com.alvitec.app.ui.kit.Whens.label(wish.at)}")
}

/**
 * The page's band: [tab]'s WebView in its pull frame, with the long-press menu over it, the
 * lowered [WorkLambda0] kind 3; the page view drives the band's [slide], and [open] is the band's
 * state that the frame holds. [live] is not read.
 */
@Composable
@Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
fun PageBand(wiring: Wiring, tab: Tab, slide: BandSlide, open: MutableState<Boolean>, live: Boolean) {
    // The kind reads the tab's state as a MutableState, which the collected state's holder is.
    val state = tab.state.collectAsStateWithLifecycle() as MutableState<TabState>
    WorkLambda0(tab, slide, open, wiring, state)(currentComposer, 0)
}

/** [text] cut to at most [max] characters at a word's end, with "…": a long phrase reads "turn the…". */
fun looseClip(text: String, max: Int): String {
    if (text.length <= max) return text
    val cut = text.lastIndexOf(' ', max - 1).takeIf { it > max / 2 } ?: (max - 1)
    return text.substring(0, cut).trimEnd() + "…"
}

/** How long ago [at] was at [now], for history lines: "now", "5 min", "3 h", then the day. */
fun age(at: Long, now: Long): String {
    val minutes = (now - at) / 60_000
    return when {
        minutes < 1 -> "now"
        minutes < 60 -> "$minutes min"
        minutes < 24 * 60 -> "${minutes / 60} h"
        else -> com.alvitec.app.ui.kit.Whens.label(at, now)
    }
}
