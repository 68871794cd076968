/*
 * Renders the shared bitmap, with the behavior picked by classId. A value of 0 passes the bitmap
 * to PressMenuKt.Thumbnail, and any other value draws it as a 28-unit square Image.
 */
package com.alvitec.app.ui.screens

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.AndroidImageBitmap

internal class FeedbackScreensKtExternalSyntheticLambda1(private val classId: Int) : Function2<GapComposer, Int, Unit> {
    /**
     * Must be assigned before invoke runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var bitmap: AndroidImageBitmap

    override fun invoke(composer: GapComposer, changed: Int) {
        when (classId) {
            0 -> PressMenuKt.Thumbnail(bitmap, composer, Updater.updateChangedFlags(1))
            else -> {
                // Draws only when shouldExecute allows it, and otherwise skipToGroupEnd skips this
                // group's content.
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    ImageKt.Image_5h_nEew(bitmap, SizeKt.size_3ABfNKs(Modifier, 28.0f), null, 0, composer, 432, 248)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
