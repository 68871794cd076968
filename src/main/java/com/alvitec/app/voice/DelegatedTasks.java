/*
 * Forwards TaskPort calls to whatever the untyped supplier returns, fetched again on every call; a
 * result that is not a TaskPort fails with ClassCastException.
 */
package com.alvitec.app.voice;

import com.alvitec.core.shell.Over;
import com.alvitec.core.shell.TaskPort;

import kotlin.jvm.functions.Function0;

/** A [TaskPort] that forwards each call to the task work [to] returns at call time. */
public final class DelegatedTasks implements TaskPort {
  public Function0 to;

  @Override
  public final String start(String service, String resource, Over while_) {
    return ((TaskPort) to.invoke()).start(service, resource, while_);
  }

  @Override
  public final void closeSheet() {
    ((TaskPort) to.invoke()).closeSheet();
  }
}
