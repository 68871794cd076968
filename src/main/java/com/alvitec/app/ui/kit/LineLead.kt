/*
 * What stands at the start of a sheet or status line: a site's icon, a named glyph, the app's
 * logo tile, the rune mark, or nothing. LeadSlot draws each case at the line's lead size.
 */
package com.alvitec.app.ui.kit

import androidx.compose.ui.graphics.ImageBitmap

/** The lead of a line, drawn by [LeadSlot]. */
sealed interface LineLead {
    /** The site's picture for [site], from [icon] when one is loaded, else its letter tile. */
    data class Site(val site: String, val icon: ImageBitmap?) : LineLead

    /** A Material Symbols glyph by its ligature [name], such as "search". */
    data class Glyph(val name: String) : LineLead

    /** The app's logo tile. */
    data object Logo : LineLead

    /** The rune mark, as the ask line shows it. */
    data object Mark : LineLead

    /** No lead at all. */
    data object None : LineLead
}

/** What a status line tells of, which sets how long it stays and how it is read out. */
enum class LineKind {
    /** A plain notice that goes on its own. */
    Notice,

    /** The line waits for the user's answer. */
    Need,

    /** Work is running; the line stays until it ends. */
    Running,

    /** The outcome of work that has ended. */
    Result,
}

/** The state a glyph button is drawn in by [GlyphButton]. */
enum class GlyphState {
    /** The plain tint. */
    Normal,

    /** Faded and not clickable. */
    Dimmed,

    /** In the primary color, while its work is on. */
    Live,

    /** In the primary color with the voice glow, while the mic hears. */
    Listening,

    /** The quiet tint of a menu entry. */
    Menu,

    /** Turned off, such as a muted mic. */
    Off,
}

/**
 * Where a row leads when tapped, which picks its disclosure glyph in [Kit.Chevron] by position:
 * [Down] expands the row, [Up] folds it again, [Screen] opens another screen.
 */
enum class Opens { Down, Up, Screen }

/** The status shown in a [Kit.StatusLine]. */
sealed interface StatusUi {
    /** Work is running: its [text] over a [detail] line, since [since] when known. */
    data class Working(
        val text: String,
        val detail: String = "",
        val since: Long? = null,
        val stoppable: Boolean = false,
    ) : StatusUi
}
