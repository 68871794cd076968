/*
 * Receives the result of the PixelCopy request made by PagePictures.capture, shrinks the copy to a
 * fixed width and publishes it under its page key. The shot is dropped when the key is no longer
 * among the open pages, and it is written to disk only for non-private pages.
 */
package com.alvitec.app.ui

import android.graphics.Bitmap
import android.view.PixelCopy
import android.view.View
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.alvitec.core.shell.Over
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Target width in pixels of every stored shot; the height keeps the copy's aspect ratio.
 */
private const val CaptureShotShort = 360

class CaptureListener(
    private val bitmap: Bitmap,
    private val source: View,
    private val height: Int,
    private val pictures: PagePictures,
    private val key: String,
    private val over: Over,
) : PixelCopy.OnPixelCopyFinishedListener {

    override fun onPixelCopyFinished(copyResult: Int) {
        // On a failed copy the bitmap is freed and nothing is published.
        if (copyResult != PixelCopy.SUCCESS) {
            bitmap.recycle()
            return
        }
        // E.g. a 1080-wide source with a 1512-pixel copy gives 1512 × 360 / 1080 = 504.
        val scaledHeight = (height * (CaptureShotShort.toFloat() / source.width)).toInt()
        val scaled = Bitmap.createScaledBitmap(bitmap, CaptureShotShort, scaledHeight, true)
        bitmap.recycle()

        // Only keys still on screen are kept; a shot for a page closed meanwhile is dropped.
        val open = pictures.open as Set<*>?
        if (open != null && !open.contains(key)) {
            scaled.recycle()
            return
        }
        @Suppress("UNCHECKED_CAST")
        val shots = pictures.shots as MutableStateFlow<Map<String, ImageBitmap>>
        // update retries the copy-and-add until it wins, so concurrent captures for other keys are
        // not lost.
        shots.update { current -> current + (key to scaled.asImageBitmap()) }
        // Private pages stay in memory only; others are saved as WebP at quality 90 off the main
        // thread.
        if (!over.isPrivate) {
            (pictures.scope as CoroutineScope).launch(Dispatchers.IO) {
                pictures.file(key).outputStream().use { stream ->
                    scaled.compress(Bitmap.CompressFormat.WEBP, 90, stream)
                }
            }
        }
    }
}
