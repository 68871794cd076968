/*
 * The waiting status, shared through INSTANCE. Any instance of the class equals any other, and all
 * share one constant hash, so comparisons never depend on identity.
 */
package com.alvitec.app.voice;

/** The model is waiting. */
public final class ModelStatus$Waiting implements ModelStatus {
  public static final ModelStatus$Waiting INSTANCE = new ModelStatus$Waiting();

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ModelStatus$Waiting)) {
      return false;
    }
    return true;
  }

  @Override
  public final int hashCode() {
    return 1978266489;
  }

  @Override
  public final String toString() {
    return "Waiting";
  }
}
