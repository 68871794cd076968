/*
 * A lookup result that holds separate video and audio stream URLs plus the saved name, with value
 * equality across all three fields.
 */
package com.alvitec.app.video;

/**
 * Separate video and audio stream URLs for one download; [name] names what will be
 * saved.
 */
public final class Found$Parts implements Found {
  public String audio;
  public String name;
  public String video;

  @Override
  public final boolean equals(Object o) {
    if (this != o) {
      if (o instanceof Found$Parts) {
        Found$Parts parts = (Found$Parts) o;
        if (video.equals(parts.video) && audio.equals(parts.audio) && name.equals(parts.name)) {
          return true;
        }
      }
      return false;
    }
    return true;
  }

  @Override
  public final int hashCode() {
    // Folds video, then audio, then name with the 31 multiplier; none may be null, or equals and
    // hashCode throw NullPointerException.
    int result = (video.hashCode() * 31 + audio.hashCode()) * 31;
    return name.hashCode() + result;
  }

  @Override
  public final String toString() {
    return "Parts(video=" + video + ", audio=" + audio + ", name=" + name + ")";
  }
}
