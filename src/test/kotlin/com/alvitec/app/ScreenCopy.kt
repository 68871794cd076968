/*
 * Stand-in for the screen copy that Robolectric's default (legacy) graphics can't make: its own
 * PixelCopy ends in a null bitmap there. Registered for every Robolectric start in
 * robolectric.properties; each request answers success with the bitmap left as it is.
 */
package com.alvitec.app

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.view.PixelCopy
import android.view.Window
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** A shadow of PixelCopy whose window copies succeed. */
@Implements(PixelCopy::class)
class ScreenCopy {
    companion object {
        @JvmStatic
        @Implementation
        fun request(source: Window, rect: Rect?, dest: Bitmap, listener: PixelCopy.OnPixelCopyFinishedListener, handler: Handler) {
            handler.post { listener.onPixelCopyFinished(PixelCopy.SUCCESS) }
        }

        @JvmStatic
        @Implementation
        fun request(source: Window, dest: Bitmap, listener: PixelCopy.OnPixelCopyFinishedListener, handler: Handler) =
            request(source, null, dest, listener, handler)
    }
}
