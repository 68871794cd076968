/*
 * A failed video lookup that is compared and hashed by its why text alone, so two failures with
 * the same reason are equal; why must be non-null because both methods call into it.
 */
package com.alvitec.app.video;

/** What went wrong. */
public final class Found$Failed implements Found {
  public String why;

  @Override
  public final boolean equals(Object o) {
    if (this != o) {
      if (o instanceof Found$Failed) {
        Found$Failed failed = (Found$Failed) o;
        if (why.equals(failed.why)) {
          return true;
        }
      }
      return false;
    }
    return true;
  }

  @Override
  public final int hashCode() {
    return why.hashCode();
  }

  @Override
  public final String toString() {
    return "Failed(why=" + why + ")";
  }
}
