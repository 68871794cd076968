/*
 * The answer sheet's body as LiveAnswer shows it: the sheet's content with its actions joined to
 * the ask pipeline. Asking again searches the web for the question, a follow-up or a retry asks
 * again, a source opens in a tab, a waiting line's button runs the action it offers, and copying
 * puts the answer's value on the clipboard.
 */
package com.alvitec.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.alvitec.app.ui.screens.AnswerActions
import com.alvitec.app.ui.screens.AnswerSheetContent
import com.alvitec.app.vault.VaultClipboard
import com.alvitec.core.request.AnswerSheet
import com.alvitec.core.request.Ask
import com.alvitec.core.request.Shown

/** Draws [sheet] with its actions on [ask]; [dismiss] closes the sheet. */
@Composable
fun answerSheetContent(sheet: AnswerSheet, ask: Ask, dismiss: () -> Unit, context: Context) {
    val actions = remember(sheet, ask, dismiss) {
        AnswerActions().apply {
            onSearch = { ask.shell.open(ask.searchUrl(sheet.question), false); dismiss() }
            onCopy = { value -> VaultClipboard.copy(context, "Answer", value, false) }
            onFollowUp = { text -> if (text.isNotBlank()) ask.start(text.trim()) }
            onRetry = { ask.start(sheet.question) }
            onStop = dismiss
            onClose = dismiss
            onSource = {
                (sheet.shown as? Shown.Answer)?.source?.url?.let { ask.shell.open(it, false) }
                dismiss()
            }
            onConfirm = {
                // The waiting action runs once; the sheet closes behind it.
                val waiting = ask.waiting
                ask.waiting = null
                dismiss()
                waiting?.invoke()
            }
        }
    }
    Column { AnswerSheetContent(sheet, actions) }
}
