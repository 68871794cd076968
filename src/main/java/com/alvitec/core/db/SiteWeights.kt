/*
 * Value pairing a lead string with a total count. Equality and hashing use both fields.
 */
package com.alvitec.core.db

/**
 * @property lead The lead of this site weights.
 * @property total The total of this site weights.
 */
class SiteWeights(
  val lead: String,
  val total: Long
) {
  /**
   * Equal only when lead and total both match.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is SiteWeights) return false
    if (lead != other.lead) return false
    if (total != other.total) return false
    return true
  }

  /**
   * Example: with total = 4 the result is 31 * lead.hashCode() + 4.
   */
  override fun hashCode(): Int {
    var result = lead.hashCode()
    result = 31 * result + total.hashCode()
    return result
  }

  /**
   * Prints both fields by name.
   */
  override fun toString(): String = "SiteWeights(lead=$lead, total=$total)"
}
