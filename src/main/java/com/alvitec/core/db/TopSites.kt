/*
 * Value for a site with a visit count and an earliest value. Equality and hashing cover all three
 * fields.
 */
package com.alvitec.core.db

/**
 * @property site The site of this top site.
 */
class TopSites(
  val site: String,
  val visits: Long,
  val earliest: Long
) {
  /**
   * Equal only when site, visits and earliest all match.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is TopSites) return false
    if (site != other.site) return false
    if (visits != other.visits) return false
    if (earliest != other.earliest) return false
    return true
  }

  /**
   * Example: with visits = 2 and earliest = 9, the result is 31 * (31 * site.hashCode() + 2) + 9,
   * wrapping on overflow.
   */
  override fun hashCode(): Int {
    var result = site.hashCode()
    result = 31 * result + visits.hashCode()
    result = 31 * result + earliest.hashCode()
    return result
  }

  /**
   * Prints all three fields by name.
   */
  override fun toString(): String = "TopSites(site=$site, visits=$visits, earliest=$earliest)"
}
