/*
 * Runs the vault's read queries through a SqlDriver and maps each result row to typed values. Each
 * public method pairs a private Query subclass with a lambda that turns one cursor row into a
 * result. The subclass holds the bound arguments, the SQL and the tables it watches. Column
 * indices in each lambda follow that SELECT list, so the two must change together. Listeners on
 * those tables make observers re-run the query after writes that notify them.
 */
package com.alvitec.core.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class VaultQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Maps all 20 columns in SELECT order. Only id, kind, service, created, updated and used are
   * asserted non-null, so a NULL in any of them throws. The rest, including deleted_at, pass
   * through as nullable.
   */
  public fun item(id: String): Query<Vault_item> = ItemQuery(id) { cursor ->
    Vault_item(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getLong(13),
      cursor.getBytes(14),
      cursor.getBytes(15),
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getLong(19)
    )
  }

  /**
   * Returns every fingerprint for the item, with no order guaranteed because the SQL has no ORDER
   * BY; an item with none yields an empty result.
   */
  public fun sources(item_id: String): Query<String> = SourcesQuery(item_id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Looks up the wrapped key for one exact (grant_id, item_id, pending_id) combination; a NULL
   * wrapped column throws from the `!!` assertion.
   */
  public fun grantKey(
    grant_id: String,
    item_id: String,
    pending_id: Long,
  ): Query<ByteArray> = GrantKeyQuery(grant_id, item_id, pending_id) { cursor ->
    cursor.getBytes(0)!!
  }

  /**
   * The row goes through VaultQueriesGrantFactory, which reorders id, owner and created into the
   * argument order Vault_grant takes.
   */
  public fun grant(id: String): Query<Vault_grant> = GrantQuery(id) { cursor ->
    VaultQueriesGrantFactory(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!
    )
  }

  /**
   * DISTINCT collapses rows that share a grant_id, so a grant holding keys for the item under
   * several pending_id values is listed once.
   */
  public fun grantsFor(item_id: String): Query<String> = GrantsForQuery(item_id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Same row shape as grant, but filtered by owner and sorted by created ascending, so the oldest
   * grant comes first.
   */
  public fun grantsOf(owner: String): Query<Vault_grant> = GrantsOfQuery(owner) { cursor ->
    VaultQueriesGrantsOfFactory(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!
    )
  }

  /**
   * Returns the item's pending rows in ascending id order; every column is asserted non-null, so a
   * NULL sealed_key or payload throws during mapping.
   */
  public fun pending(item_id: String): Query<Vault_pending> = PendingQuery(item_id) { cursor ->
    Vault_pending(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getBytes(2)!!,
      cursor.getBytes(3)!!,
      cursor.getLong(4)!!
    )
  }

  /**
   * Whether a live item has a verified entry for this site.
   */
  public fun savedSite(site: String?): Query<Boolean> = SavedSiteQuery(site) { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * Each private Query subclass keeps its arguments as fields, binds them in execute and registers
   * listeners on the tables its SQL reads; this one watches only vault_grant.
   */
  private inner class GrantsOfQuery<out T : Any>(
    public val owner: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
      override fun addListener(listener: Listener) {
      driver.addListener("vault_grant", listener = listener)
    }
    override fun removeListener(listener: Listener) {
      driver.removeListener("vault_grant", listener = listener)
    }
    /**
     * The first argument identifies this statement to the driver so it can reuse the compiled
     * statement, and 1 is the parameter count matching the single placeholder.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1844742633, """SELECT vault_grant.id, vault_grant.owner, vault_grant.created FROM vault_grant WHERE owner = ? ORDER BY created""", mapper, 1) {
          bindString(0, owner)
        }

    override fun toString(): String = "Vault.sq:grantsOf"
  }

  private inner class ItemQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
      override fun addListener(listener: Listener) {
      driver.addListener("vault_item", listener = listener)
    }
    override fun removeListener(listener: Listener) {
      driver.removeListener("vault_item", listener = listener)
    }
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2086168722, """SELECT vault_item.id, vault_item.kind, vault_item.title, vault_item.username, vault_item.hint, vault_item.group_name, vault_item.service, vault_item.fields, vault_item.holds, vault_item.parts, vault_item.sign_in_with, vault_item.password_tag, vault_item.totp_tag, vault_item.password_since, vault_item.sealed_key, vault_item.payload, vault_item.created, vault_item.updated, vault_item.used, vault_item.deleted_at FROM vault_item WHERE id = ?""", mapper, 1) {
          bindString(0, id)
        }

    override fun toString(): String = "Vault.sq:item"
  }

  private inner class GrantQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("vault_grant", listener = listener)
    }
    override fun removeListener(listener: Listener) {
      driver.removeListener("vault_grant", listener = listener)
    }
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-248631263, """SELECT vault_grant.id, vault_grant.owner, vault_grant.created FROM vault_grant WHERE id = ?""", mapper, 1) {
          bindString(0, id)
        }

    override fun toString(): String = "Vault.sq:grant"
  }

  private inner class GrantsForQuery<out T : Any>(
    public val item_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on vault_grant_key rather than vault_grant because its SQL reads only
     * vault_grant_key.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("vault_grant_key", listener = listener)
    }
    override fun removeListener(listener: Listener) {
      driver.removeListener("vault_grant_key", listener = listener)
    }
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1352438519, """SELECT DISTINCT grant_id FROM vault_grant_key WHERE item_id = ?""", mapper, 1) {
          bindString(0, item_id)
        }

    override fun toString(): String = "Vault.sq:grantsFor"
  }

  private inner class PendingQuery<out T : Any>(
    public val item_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("vault_pending", listener = listener)
    }
    override fun removeListener(listener: Listener) {
      driver.removeListener("vault_pending", listener = listener)
    }
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(620645212, """SELECT vault_pending.id, vault_pending.item_id, vault_pending.sealed_key, vault_pending.payload, vault_pending.at FROM vault_pending WHERE item_id = ? ORDER BY id""", mapper, 1) {
          bindString(0, item_id)
        }

    override fun toString(): String = "Vault.sq:pending"
  }

  /**
   * site is nullable and binds as SQL NULL when null; since `s.site = NULL` is never true, a null
   * site yields false.
   */
  private inner class SavedSiteQuery<out T : Any>(
    public val site: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Watches both joined tables, so verifying a site or setting deleted_at on its item wakes
     * observers.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("vault_site", "vault_item", listener = listener)
    }
    override fun removeListener(listener: Listener) {
      driver.removeListener("vault_site", "vault_item", listener = listener)
    }
    /**
     * count(*) > 0 always returns exactly one row, even with no matches, which is why the mapper
     * can assert column 0 non-null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1535800589, """SELECT count(*) > 0 FROM vault_site s JOIN vault_item i ON i.id = s.item_id WHERE s.site = ? AND s.verified = 1 AND i.deleted_at IS NULL""", mapper, 1) {
          bindString(0, site)
        }

    override fun toString(): String = "Vault.sq:savedSite"
  }

  private inner class SourcesQuery<out T : Any>(
    public val item_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("vault_source", listener = listener)
    }
    override fun removeListener(listener: Listener) {
      driver.removeListener("vault_source", listener = listener)
    }
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-718643843, """SELECT fingerprint FROM vault_source WHERE item_id = ?""", mapper, 1) {
          bindString(0, item_id)
        }

    override fun toString(): String = "Vault.sq:sources"
  }

  private inner class GrantKeyQuery<out T : Any>(
    public val grant_id: String,
    public val item_id: String,
    public val pending_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
      override fun addListener(listener: Listener) {
      driver.addListener("vault_grant_key", listener = listener)
    }
    override fun removeListener(listener: Listener) {
      driver.removeListener("vault_grant_key", listener = listener)
    }
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1844704894, """SELECT wrapped FROM vault_grant_key WHERE grant_id = ? AND item_id = ? AND pending_id = ?""", mapper, 3) {
          bindString(0, grant_id)
          bindString(1, item_id)
          bindLong(2, pending_id)
        }

    override fun toString(): String = "Vault.sq:grantKey"
  }
}
