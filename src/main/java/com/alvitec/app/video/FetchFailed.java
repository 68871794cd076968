/*
 * Signals a failed video fetch, carrying its message and a numeric code that callers may set.
 */
package com.alvitec.app.video;

/** A video fetch that failed, with a code the caller may set. */
public final class FetchFailed extends Exception {
  public int code;

  public FetchFailed(String message) {
    super(message);
  }
}
