/*
 * Fills in a semantics content description for a picture, picked by classId. classId 0 gives the
 * bare title, and any other value gives "Close " plus the title. The picture field must be set
 * before invoke runs, or the non-null assertion throws.
 */
package com.alvitec.app.ui.kit

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

/** Semantics block describing a picture, or its close action, chosen by [classId]. */
class PicturesLambda4(val classId: Int) : Function1<SemanticsPropertyReceiver, Unit> {
    @JvmField var picture: PagePictureUi? = null

    override fun invoke(p1: SemanticsPropertyReceiver) {
        when (classId) {
            0 -> {
                p1.contentDescription = picture!!.title
            }
            else -> {
                // For a title of "Beach", this gives "Close Beach".
                p1.contentDescription = "Close " + picture!!.title
            }
        }
    }
}
