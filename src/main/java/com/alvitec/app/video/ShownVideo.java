/*
 * Holds the five display strings for a found video and gives them value semantics: two are equal
 * only when every field matches, and the hash folds all five in declaration order.
 */
package com.alvitec.app.video;

/** What is shown about a found video. */
public final class ShownVideo {
  public String src;
  public String link;
  public String title;
  public String description;
  public String about;

  public ShownVideo() {}

  public ShownVideo(String src, String link, String title, String description, String about) {
    this.src = src;
    this.link = link;
    this.title = title;
    this.description = description;
    this.about = about;
  }

  @Override
  public final boolean equals(Object o) {
    if (this != o) {
      if (o instanceof ShownVideo) {
        ShownVideo video = (ShownVideo) o;
        // Every field is dereferenced here, so all five must be set before comparing; a null src,
        // for instance, throws NullPointerException.
        if (src.equals(video.src) && link.equals(video.link) && title.equals(video.title)
            && description.equals(video.description) && about.equals(video.about)) {
          return true;
        }
      }
      return false;
    }
    return true;
  }

  @Override
  public final int hashCode() {
    int result =
        (((src.hashCode() * 31 + link.hashCode()) * 31 + title.hashCode()) * 31
                + description.hashCode())
            * 31;
    return about.hashCode() + result;
  }

  @Override
  public final String toString() {
    return "ShownVideo(src=" + src + ", link=" + link + ", title=" + title
        + ", description=" + description + ", about=" + about + ")";
  }
}
