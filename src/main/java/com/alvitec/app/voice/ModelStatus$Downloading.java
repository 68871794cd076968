/*
 * A downloading status compared through Float.compare, so NaN equals NaN and 0.0 differs from
 * -0.0. This matches Float.hashCode, which keeps equal values in the same hash bucket.
 */
package com.alvitec.app.voice;

/** The model is downloading; [fraction] is how far along it is. */
public final class ModelStatus$Downloading implements ModelStatus {
  public float fraction;

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ModelStatus$Downloading)) {
      return false;
    }
    ModelStatus$Downloading downloading = (ModelStatus$Downloading) o;
    return Float.compare(fraction, downloading.fraction) == 0;
  }

  @Override
  public final int hashCode() {
    return Float.hashCode(fraction);
  }

  @Override
  public final String toString() {
    return "Downloading(fraction=" + fraction + ")";
  }
}
