/*
 * Bundles the callbacks that voice input reports to. feedback, direct and request are fixed at
 * construction, while search is volatile so it can be set later from another thread and seen at
 * once.
 */
package com.alvitec.app.voice;

import kotlin.jvm.functions.Function1;

/** The callbacks that words heard by voice input are handed to. */
public final class HeardWords {
  public HeardWords(Function1<String, Object> feedback, Function1<String, Object> direct, Function1<String, Object> request) {
    this.feedback = feedback;
    this.direct = direct;
    this.request = request;
  }

  /** Null when no process on screen took the words. */
  public final Function1<String, Object> feedback;
  /** True when the words ran as a direct command. */
  public final Function1<String, Object> direct;
  public final Function1<String, Object> request;

  public volatile Function1<String, String> search;
}
