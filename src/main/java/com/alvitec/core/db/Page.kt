/*
 * Immutable value for one page row. Equality, hashing and printing are all built from the same
 * nine fields, so two copies of an unchanged row loaded at different times compare equal and land
 * in the same hash bucket.
 */
package com.alvitec.core.db

/**
 * @property id The id of the Page.
 * @property url The url of the Page.
 * @property title The title of the Page.
 * @property opener The opener of the Page.
 * @property state The state of the Page.
 */
class Page(
  val id: String,
  val url: String,
  val title: String,
  val opener: String,
  val state: String,
  val scroll_x: Long,
  val scroll_y: Long,
  val desktop: Long,
  val last_seen: Long
) {
  /**
   * Returns true at once for the same instance and false for anything that is not a Page. It then
   * returns false at the first field that differs, so two pages are equal only when all nine
   * fields match.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Page) return false
    if (id != other.id) return false
    if (url != other.url) return false
    if (title != other.title) return false
    if (opener != other.opener) return false
    if (state != other.state) return false
    if (scroll_x != other.scroll_x) return false
    if (scroll_y != other.scroll_y) return false
    if (desktop != other.desktop) return false
    if (last_seen != other.last_seen) return false
    return true
  }

  /**
   * Mixes the fields in declaration order as 31 * result + fieldHash, and Int overflow wraps
   * silently. A Long such as scroll_y = 7 hashes to 7, and swapping two field values usually
   * changes the result.
   */
  override fun hashCode(): Int {
    var result = id.hashCode()
    result = 31 * result + url.hashCode()
    result = 31 * result + title.hashCode()
    result = 31 * result + opener.hashCode()
    result = 31 * result + state.hashCode()
    result = 31 * result + scroll_x.hashCode()
    result = 31 * result + scroll_y.hashCode()
    result = 31 * result + desktop.hashCode()
    result = 31 * result + last_seen.hashCode()
    return result
  }

  /**
   * Prints every field by name, with nothing shortened or left out.
   */
  override fun toString(): String =
    "Page(id=$id, url=$url, title=$title, opener=$opener, state=$state, " +
      "scroll_x=$scroll_x, scroll_y=$scroll_y, desktop=$desktop, last_seen=$last_seen)"
}
