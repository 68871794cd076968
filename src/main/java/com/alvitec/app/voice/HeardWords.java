/*
 * Bundles the callbacks that voice input reports to. feedback, direct and request are fixed at
 * construction, while search is volatile so it can be set later from another thread and seen at
 * once.
 */
package com.alvitec.app.voice;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** The callbacks that words heard by voice input are handed to. */
public final class HeardWords {
  public HeardWords(Function1<String, Unit> feedback, Function1<String, Unit> direct, Function1<Unit, Unit> request) {
    this.feedback = feedback;
    this.direct = direct;
    this.request = request;
  }

  public final Function1<String, Unit> feedback;
  public final Function1<String, Unit> direct;
  public final Function1<Unit, Unit> request;

  public volatile Function1<String, String> search;
}
