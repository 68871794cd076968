/*
 * Implements SheetPort by forwarding every call to the port the supplier returns, fetched again on
 * each call so that a swapped port takes effect at once. A null from the supplier throws
 * NullPointerException.
 */
package com.alvitec.app.voice;

import com.alvitec.core.shell.SheetPort;

import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.flow.StateFlow;

/** A [SheetPort] that forwards every call to the port [to] returns at call time. */
public final class DelegatedSheet implements SheetPort {
  public Function0<SheetPort> to;

  @Override
  public final StateFlow<String> getWords() {
    // Returns the current port's flow, so a collector that is already running keeps watching the
    // old port's flow after a swap.
    return to.invoke().getWords();
  }

  @Override
  public final StateFlow<Boolean> getShown() {
    return to.invoke().getShown();
  }

  @Override
  public final void edit(String value) {
    to.invoke().edit(value);
  }

  @Override
  public final void send() {
    to.invoke().send();
  }

  @Override
  public final void history() {
    to.invoke().history();
  }

  @Override
  public final void open(boolean route) {
    to.invoke().open(route);
  }

  @Override
  public final void heard(String words) {
    to.invoke().heard(words);
  }

  @Override
  public final void close() {
    to.invoke().close();
  }
}
