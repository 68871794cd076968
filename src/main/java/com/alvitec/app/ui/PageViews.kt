/*
 * The page view the browser screen hosts in its AndroidView: the tab's WebView, taken out of the
 * offscreen root it is parked in, inside a pull frame whose pull drives the refresh indicator and
 * whose release reloads the page. When the screen lets go of it, the WebView goes back offscreen,
 * so the tab keeps rendering and its state while no screen shows it.
 */
package com.alvitec.app.ui

import android.content.Context
import android.content.MutableContextWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.alvitec.app.Wiring
import com.alvitec.app.browser.PullFrame
import com.alvitec.core.browser.BandSlide
import com.alvitec.core.browser.Tab
import com.alvitec.core.browser.TabState

/** A pull frame holding [tab]'s WebView, on the screen's [context]. */
fun createPageView(context: Context, tab: Tab, pull: MutableFloatState, slide: BandSlide, sheet: MutableState<*>): View {
    val frame = PullFrame(context)
    frame.onPull = { pull.floatValue = it }
    frame.onRefresh = { tab.reload() }
    // The page's scrolls go through the frame's tracker (SheetWiring kind 3), which tells onScroll.
    frame.scrolled = com.alvitec.app.SheetWiringCallbacks(3).also { it.target = frame }
    frame.addView(page(tab, context), FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    return frame
}

/** Parks the frame's WebView offscreen again. */
fun releasePageView(view: View, tab: Tab, wiring: Wiring) {
    val live = tab.env.live(tab)
    val page = live.view
    if (page.parent === view) live.engine.offscreen.park(page)
}

/** Brings [tab]'s current WebView into the frame when the tab got a new one. */
fun updatePageView(view: View, tab: Tab, state: androidx.compose.runtime.State<TabState>, wiring: Wiring) {
    val frame = view as ViewGroup
    val page = tab.env.live(tab).view
    if (page.parent === frame) return
    frame.removeAllViews()
    frame.addView(page(tab, frame.context), FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
}

// The tab's WebView, on the screen's context and out of the offscreen root.
private fun page(tab: Tab, context: Context): View {
    val page = tab.env.live(tab).view
    (page.context as? MutableContextWrapper)?.baseContext = context
    (page.parent as? ViewGroup)?.removeView(page)
    return page
}
