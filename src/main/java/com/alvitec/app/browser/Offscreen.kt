/*
 * The place tab views live while no screen shows them: a root layout on a virtual display that
 * WebViewEngine creates, so pages keep loading, laying out and running at full size.
 */
package com.alvitec.app.browser

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/** The offscreen root that tab views are parked in. */
class Offscreen {
    /** The root layout on the virtual display. */
    lateinit var root: FrameLayout

    /** The virtual display's context, which views built for tabs start from. */
    lateinit var context: Context

    /** Moves [view] out of whatever shows it and into the offscreen root, filling it. */
    fun park(view: View) {
        if (view.parent === root) return
        (view.parent as? ViewGroup)?.removeView(view)
        root.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }
}
