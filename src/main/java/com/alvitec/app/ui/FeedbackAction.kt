/*
 * Implements the feedback slot's close, send and screenshot-toggle actions as key-taking lambdas
 * on FeedbackDrafts. Send reads the draft through work and checks runs and sendingNow before
 * launching upload on scope. The toggle either drops the kept screenshot or copies one into the
 * key's kept file.
 */
package com.alvitec.app.ui

import com.alvitec.core.system.FeedbackDrafts
import java.io.File
import kotlin.io.copyTo
import kotlin.io.readBytes
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Feedback-slot behaviour for [FeedbackDrafts], as module extensions.
 */

/** Close: forget the draft and end its queued process. */
internal val FeedbackDrafts.close: (String) -> Unit get() = { key ->
    gone(key)
    processes.end(key)
}

/** Send: marks the draft as sending and launches its upload with the kept screenshot, if any. */
internal val FeedbackDrafts.send: (String) -> Unit get() = { key ->
    work(key)?.takeIf { it.text.isNotBlank() }?.let { draft ->
        if (key !in runs.value && key !in sendingNow.value) {
            // The key is marked before the launch, so a repeated send before upload starts is
            // ignored.
            sendingNow.update { it + key }
            // Bytes are read only when the draft has an attachment and its kept file exists;
            // otherwise upload gets null.
            val attachment = draft.attached?.let { screenshots.keptOf(key).takeIf(File::exists)?.readBytes() }
            scope.launch { upload(draft, attachment, key) }
        }
    }
}

/** Screenshot toggle: drops the attached screenshot, or keeps a copy of the latest one. */
internal val FeedbackDrafts.diagnostics: (String) -> Unit get() = { key ->
    val draft = work(key)
    if (draft != null) {
        if (draft.attached != null) {
            screenshots.drop(key); save(key, draft.copy(attached = null))
        } else {
            offer(draft)?.let { offer ->
                val at = offer.at
                @Suppress("UNCHECKED_CAST")
                val tags = screenshots.tags as MutableStateFlow<Long>
                // Copy the current capture into the draft's kept file; the tag counter moves either way.
                val captured = if (screenshots.latest() == null) {
                    tags.value = tags.value + 1L
                    false
                } else {
                    (screenshots.body as File).mkdirs()
                    // copyTo does not overwrite here, so an existing kept file makes it throw and
                    // copied false.
                    val copied = runCatching {
                        (screenshots.headers as File).copyTo(screenshots.keptOf(key))
                    }.isSuccess
                    tags.value = tags.value + 1L
                    copied
                }
                // attached is set to the offer's at only after a successful copy; otherwise the
                // draft is left unsaved.
                if (captured) save(key, draft.copy(attached = at))
            }
        }
    }
}
