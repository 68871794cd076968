/*
 * The ready status, shared through INSTANCE. equals accepts any instance of the class and hashCode
 * is a fixed constant, so extra instances still match it.
 */
package com.alvitec.app.voice;

/** The model is ready. */
public final class ModelStatus$Ready implements ModelStatus {
  public static final ModelStatus$Ready INSTANCE = new ModelStatus$Ready();

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ModelStatus$Ready)) {
      return false;
    }
    return true;
  }

  @Override
  public final int hashCode() {
    return 2120454607;
  }

  @Override
  public final String toString() {
    return "Ready";
  }
}
