/*
 * Immutable value for one vault grant row. The constructor takes created first, then id and owner,
 * while equality, hashing and printing read id, owner, created.
 */
package com.alvitec.core.db

/**
 * @property id The id of the Vault grant.
 * @property owner The owner of the Vault grant.
 * @property created The created of the Vault grant.
 */
class Vault_grant(
  val created: Long,
  val id: String,
  val owner: String
) {
  /**
   * Equal only when id, owner and created all match. It returns false at the first mismatch.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Vault_grant) return false
    if (id != other.id) return false
    if (owner != other.owner) return false
    if (created != other.created) return false
    return true
  }

  /**
   * Combines id, owner and created with the 31-multiplier scheme. The order differs from the
   * constructor order, but equal grants still always hash alike.
   */
  override fun hashCode(): Int {
    var result = id.hashCode()
    result = 31 * result + owner.hashCode()
    result = 31 * result + created.hashCode()
    return result
  }

  /**
   * Prints the fields in id, owner, created order.
   */
  override fun toString(): String = "Vault_grant(id=$id, owner=$owner, created=$created)"
}
