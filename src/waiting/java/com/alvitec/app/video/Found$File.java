/*
 * A single-file lookup result with value equality over url and name; both must be set, since
 * equals and hashCode call methods on them and a null throws NullPointerException.
 */
package com.alvitec.app.video;

/** A ready-to-save URL for a single file; [name] names what will be saved. */
public final class Found$File implements Found {
  public String name;
  public String url;

  @Override
  public final boolean equals(Object o) {
    if (this != o) {
      if (o instanceof Found$File) {
        Found$File file = (Found$File) o;
        if (url.equals(file.url) && name.equals(file.name)) {
          return true;
        }
      }
      return false;
    }
    return true;
  }

  @Override
  public final int hashCode() {
    // Mixes url first with the 31 multiplier, then adds name.
    int result = url.hashCode() * 31;
    return name.hashCode() + result;
  }

  @Override
  public final String toString() {
    return "File(url=" + url + ", name=" + name + ")";
  }
}
