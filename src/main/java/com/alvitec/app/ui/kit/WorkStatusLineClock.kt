/*
 * Returns the current wall-clock time in milliseconds since the Unix epoch.
 */
package com.alvitec.app.ui.kit

object WorkStatusLineClock : () -> Long {
  override operator fun invoke(): Long = System.currentTimeMillis()
}
