/*
 * Immutable value for one process row, with equality and hashing over all six fields. Its
 * constructor takes created and updated first, unlike the column order the process factories
 * receive, so callers must pass arguments by position with care.
 */
package com.alvitec.core.db

/**
 * @property id The id of the process.
 * @property kind The kind of the process.
 * @property told The told of the process.
 * @property work The work of the process.
 * @property created The created of the process.
 * @property updated The updated of the process.
 */
class Process(
  val created: Long,
  val updated: Long,
  val id: String,
  val kind: String,
  val told: String,
  val work: String?
) {
  /**
   * Compares id through updated and returns false at the first mismatch; two null work values
   * count as equal.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Process) return false
    if (id != other.id) return false
    if (kind != other.kind) return false
    if (told != other.told) return false
    if (work != other.work) return false
    if (created != other.created) return false
    if (updated != other.updated) return false
    return true
  }

  /**
   * A null work adds 0 at its step, and the arithmetic wraps on overflow rather than failing.
   */
  override fun hashCode(): Int {
    var result = id.hashCode()
    result = 31 * result + kind.hashCode()
    result = 31 * result + told.hashCode()
    result = 31 * result + (work?.hashCode() ?: 0)
    result = 31 * result + created.hashCode()
    result = 31 * result + updated.hashCode()
    return result
  }

  override fun toString(): String =
    "Process(id=$id, kind=$kind, told=$told, work=$work, created=$created, updated=$updated)"
}
