/*
 * Each switch pairs a mutable state flow for writers with a read-only flow for readers; turning
 * the page on writes the "shown" preference and shownState together.
 */
package com.alvitec.app.qa;

import android.content.SharedPreferences;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;

/**
 * The developer switches, kept in preferences: whether QA is on and whether
 * the developer page is shown in settings.
 */
public final class Developer {
   public SharedPreferences prefs;
   public StateFlow<Boolean> qa;
   public MutableStateFlow<Boolean> qaState;
   public StateFlow<Boolean> shown;
   public MutableStateFlow<Boolean> shownState;

   /** Shows the developer page in settings from now on; stored as "shown". */
   public final void show() {
      prefs.edit().putBoolean("shown", true).apply();
      shownState.setValue(true);
   }

   /** Turns QA mode on or off; stored as "qa" and published at once. */
   public final void setQa(boolean on) {
      prefs.edit().putBoolean("qa", on).apply();
      qaState.setValue(on);
   }
}
