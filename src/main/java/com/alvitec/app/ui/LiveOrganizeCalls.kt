/*
 * The organize pane's calls by the names LiveOrganize gives them, each run through the built
 * callback that does it (LiveOrganizeLambda1 and LiveOrganizeLambda7): asking again with the
 * user's words, stopping the look, trying it again and applying the round.
 */
package com.alvitec.app.ui

import com.alvitec.core.trails.Organize

/** Asks the organize [id] again with the user's [instruction]. */
internal fun Organize.rereview(id: String, instruction: String) =
    LiveOrganizeLambda7(0).also { it.organize = this; it.key = id }(instruction)

/** Stops the look that runs for [id]. */
internal fun Organize.stop(id: String) = LiveOrganizeLambda1(0).also { it.organize = this; it.key = id }()

/** Runs the look for [id] again with its saved words. */
internal fun Organize.refresh(id: String) = LiveOrganizeLambda1(1).also { it.organize = this; it.key = id }()

/** Applies the round under review for [id]; the outcome is told through the organize's own notices. */
@Suppress("UNUSED_PARAMETER")
internal fun Organize.apply(id: String, notice: Any?) =
    LiveOrganizeLambda1(2).also { it.organize = this; it.key = id }()
