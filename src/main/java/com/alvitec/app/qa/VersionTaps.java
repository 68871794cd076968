/*
 * Mutable tap counter that the settings handler increments and resets to zero.
 */
package com.alvitec.app.qa;

/**
 * Counts taps on the version line; the seventh turns the developer page on.
 */
public final class VersionTaps {
   public int count;
}
