/*
 * Value pairing a site with a visit count. Equality and hashing use both fields.
 */
package com.alvitec.core.db

/**
 * @property site The site of this repeated site.
 */
class RepeatedSites(
  val site: String,
  val visits: Long
) {
  /**
   * Equal only when site and visits both match.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is RepeatedSites) return false
    if (site != other.site) return false
    if (visits != other.visits) return false
    return true
  }

  /**
   * Example: with visits = 3 the result is 31 * site.hashCode() + 3, wrapping on overflow.
   */
  override fun hashCode(): Int {
    var result = site.hashCode()
    result = 31 * result + visits.hashCode()
    return result
  }

  /**
   * Prints both fields by name.
   */
  override fun toString(): String = "RepeatedSites(site=$site, visits=$visits)"
}
