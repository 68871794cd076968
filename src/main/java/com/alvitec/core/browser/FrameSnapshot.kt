/*
 * What one frame of a page shows: its id, its address and its nodes.
 */
package com.alvitec.core.browser

/** One frame's look at the page. */
data class FrameSnapshot(val frame: String, val url: String, val nodes: List<Node>)
