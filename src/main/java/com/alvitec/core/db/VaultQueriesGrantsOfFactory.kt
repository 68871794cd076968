/*
 * Same reordering as VaultQueriesGrantFactory: (id, owner, created) becomes Vault_grant's
 * positional (created, id, owner).
 */
package com.alvitec.core.db

object VaultQueriesGrantsOfFactory : Function3<String, String, Long, Vault_grant> {
  override fun invoke(p1: String, p2: String, p3: Long): Vault_grant = Vault_grant(
      p3,
      p1,
      p2,
      )
}
