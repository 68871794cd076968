/*
 * Reorders the cursor's (id, owner, created) into the positional order (created, id, owner) that
 * Vault_grant takes.
 */
package com.alvitec.core.db

object VaultQueriesGrantFactory : Function3<String, String, Long, Vault_grant> {
  override fun invoke(p1: String, p2: String, p3: Long): Vault_grant = Vault_grant(
      p3,
      p1,
      p2,
      )
}
