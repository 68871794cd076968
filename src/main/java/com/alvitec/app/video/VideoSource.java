/*
 * Contract for a site-specific video finder that can supply an in-page script and turns a page
 * request into one Found result.
 */
package com.alvitec.app.video;

/** Finds the video on a page. */
public interface VideoSource {
  /** A script to run in the page for this source, or null for none. */
  default String getPageScript() {
    return null;
  }

  /** Finds the video, given a request to build on. */
  Found find(VideoQuery fromPage);
}
