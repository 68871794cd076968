/*
 * Mutable tap counter that the settings handler increments and resets to zero.
 */
package com.alvitec.app.qa;

/**
 * Counts taps on the version line; the seventh turns the developer page on.
 */
public final class VersionTaps {
   public int count;

   /** Counts one tap; the seventh returns true and starts the count again. */
   public boolean tap() {
      count++;
      if (count < 7) return false;
      count = 0;
      return true;
   }

   /** Taps still needed: 7 before the first, 1 before the seventh. */
   public int getRemaining() {
      return 7 - count;
   }
}
