/*
 * Records touch state on the tab for WebViewTab.swiped: the down position, whether the finger
 * travelled past slop, and when it was lifted. Returning false leaves every event to the WebView.
 */
package com.alvitec.app.browser

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View

import kotlin.math.hypot

/** Feeds the swiped-gesture policy ([WebViewTab.swiped]); never consumes anything. */
class WebViewTabTouchListener(
    private val tab: WebViewTab,
    private val slop: Int,
) : View.OnTouchListener {
    override fun onTouch(
        v: View,
        event: MotionEvent,
    ): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                tab.downX = event.x
                tab.downY = event.y
                tab.moved = false
                tab.chain.touched = true
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - tab.downX
                val dy = event.y - tab.downY
                // Distance is Euclidean: with slop 8, dx 6 and dy 6 give about 8.49, so the touch
                // counts as moved.
                if (hypot(dx, dy) > slop) tab.moved = true
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            -> tab.lifted = SystemClock.uptimeMillis()
        }
        return false
    }
}
