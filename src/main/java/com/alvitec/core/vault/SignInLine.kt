/*
 * Models each row of the sign-in chrome as a sealed set of states: an offered saved credential, a
 * sign-in underway, and an ended sign-in or notice. Each variant computes its icon, text, detail
 * and action from its own fields on every read, so the row can be drawn through the interface
 * alone.
 */
package com.alvitec.core.vault

import com.alvitec.core.browser.PageRef
import com.alvitec.core.browser.readableAddress

/**
 * What one line of the sign-in chrome row shows: an icon name, the line's text, an
 * optional detail beneath it and an optional action label.
 */
sealed interface SignInLine {
    val icon: String
    val text: String
    val detail: String?
    val action: String?

    companion object {
        /** What a login is called on the line: its username, else its title. */
        fun who(meta: ItemMeta): String = meta.username.ifBlank { meta.title }

        /** The line of a sign-in the user stopped; it offers to try again. */
        val stopped = Ended("Stopped signing in", retry = true)
    }

    /** Several saved [logins] fit the page on [site]: the picker chooses which one signs in. */
    data class Picker(val site: String, val logins: List<String>)

    /** A saved credential offered for signing in. */
    data class Offer(
        /** The stored credential. */
        val item: String,
        /** The account this sign-in would use. */
        val who: String,
        /** The site the credential is for. */
        val site: String,
        /** The page shows this credential's account. */
        val named: Boolean,
        /** The credential was never used on this page's site. */
        val viaService: Boolean
    ) : SignInLine {
        override val icon get() = "key"
        override val text get() = "Sign in as $who"
        override val detail: String
            get() = when {
                // viaService is checked before named, so a credential that is both never used here
                // and the page's account shows only the "never used here" detail.
                viaService -> "On $site · never used here"
                named -> "On $site · the account this page shows"
                else -> "On $site"
            }
        override val action: String? get() = "Sign in"
    }

    /** A sign-in in progress. */
    data class Working(
        val who: String,
        /** The current step, shown as the detail unless blank. */
        val step: String
    ) : SignInLine {
        override val icon get() = "key"
        /**
         * A blank who, such as "" or "  ", drops the account name from the text.
         */
        override val text get() = if (who.isBlank()) "Signing in" else "Signing in as $who"
        /**
         * A step that is empty or only whitespace becomes a null detail, so no empty line is shown
         * beneath the text.
         */
        override val detail: String? get() = step.ifBlank { null }
        override val action: String? get() = "Stop"
    }

    /**
     * How a sign-in ended, or a [notice]. The action leads [back] to a page when one is
     * set, otherwise offers an [update] or a [retry]. A line that is neither a notice nor
     * has a [back] shows the error icon.
     */
    data class Ended(
        override val text: String,
        val retry: Boolean = false,
        val back: PageRef? = null,
        val notice: Boolean = false,
        val update: Boolean = false,
        val filled: Boolean = false,
        val untilForm: Boolean = false
    ) : SignInLine {
        /** How long the line shows, in milliseconds: a notice briefly, else long enough to act on. */
        val shownFor: Long get() = if (notice) 4_000L else 10_000L

        /**
         * A set back keeps the key icon even when notice is false.
         */
        override val icon get() = if (notice || back != null) "key" else "error"
        override val detail: String? get() = null
        override val action: String?
            get() = when {
                // The page's title, or its address when untitled, clipped to 18 characters.
                back != null ->
                    "Back to “${back.title.ifBlank { readableAddress(back.url) }.let { if (it.length > 18) it.take(17).trimEnd() + "…" else it }}”"
                // Branch order sets priority: back beats update, and update beats retry, so
                // Ended(text, retry = true, update = true) offers "Update it".
                update -> "Update it"
                retry -> "Retry"
                else -> null
            }
    }
}
