/*
 * Immutable value for one search document row with nine fields. Equality, hashing and printing
 * cover every field, and url is the only one that may be null.
 */
package com.alvitec.core.db

/**
 * @property id The id of the document.
 * @property source The source of the document.
 * @property url The url of the document.
 * @property title The title of the document.
 * @property meta The meta of the document.
 * @property lead The lead of the document.
 */
class Search_doc(
  val id: Long,
  val source: String,
  val ref: String,
  val url: String?,
  val title: String,
  val meta: String,
  val lead: String,
  val at: Long,
  val weight: Long
) {
  /**
   * Returns false at the first differing field in declaration order; two null urls count as equal.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Search_doc) return false
    if (id != other.id) return false
    if (source != other.source) return false
    if (ref != other.ref) return false
    if (url != other.url) return false
    if (title != other.title) return false
    if (meta != other.meta) return false
    if (lead != other.lead) return false
    if (at != other.at) return false
    if (weight != other.weight) return false
    return true
  }

  /**
   * A null url contributes 0 at its step. Every other field adds its own hash after multiplying
   * the running result by 31, with Int overflow wrapping.
   */
  override fun hashCode(): Int {
    var result = id.hashCode()
    result = 31 * result + source.hashCode()
    result = 31 * result + ref.hashCode()
    result = 31 * result + (url?.hashCode() ?: 0)
    result = 31 * result + title.hashCode()
    result = 31 * result + meta.hashCode()
    result = 31 * result + lead.hashCode()
    result = 31 * result + at.hashCode()
    result = 31 * result + weight.hashCode()
    return result
  }

  /**
   * Prints all nine fields in full, so long text in meta or lead appears whole.
   */
  override fun toString(): String =
    "Search_doc(id=$id, source=$source, ref=$ref, url=$url, title=$title, " +
      "meta=$meta, lead=$lead, at=$at, weight=$weight)"
}
