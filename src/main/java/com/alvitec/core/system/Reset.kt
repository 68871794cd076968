/*
 * Empties the app database's tables for a reset. It always keeps the outbox, and it also keeps the
 * password tables when passwords is true. Table names come from sqlite_master, and the shadow
 * tables of virtual tables are skipped. Vault grant ids are read first, then rows are deleted in
 * one transaction, and then each grant's keystore key is deleted.
 */
package com.alvitec.core.system

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.app.vault.KeystoreVaultKeys
import com.alvitec.core.db.core.AlviTecDbImpl

object Reset {

    /**
     * Names are compared exactly, so vault_grant is not among them and is emptied even when
     * passwords is true.
     */
    val PASSWORDS = setOf("vault_item", "vault_tag", "vault_site", "vault_source", "vault_pending")

    fun wipe(db: AlviTecDbImpl, dbd: AndroidSqliteDriver, keys: KeystoreVaultKeys, passwords: Boolean) {

        // Tables left untouched: the outbox always, the password tables too when asked.
        val keep = if (passwords) PASSWORDS + "outbox"
        else setOf("outbox")

        val cursor = dbd.executeQuery(null,
            "SELECT name, sql FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'",
            { cur ->
                val result = ArrayList<Pair<String, String>>()
                // A null name or null SQL becomes an empty string.
                while (cur.next().value) result += cur.getString(0).orEmpty() to cur.getString(1).orEmpty()
                QueryResult.Value(result)
            }, 0)
        val objects = cursor.value
        // Virtual tables; their shadow tables are left to them.
        val virtualTables = objects.filter { it.second.startsWith("CREATE VIRTUAL TABLE", ignoreCase = true) }.map { it.first }
        // Every other table is emptied, except the kept ones and the shadow tables.
        val old = objects.map { it.first }.filter { name -> keep.none { name == it } &&
            virtualTables.none { name.startsWith("${it}_") } }

        // Grant ids are read before the tables are emptied, so their keys can be deleted afterwards.
        val fresh = dbd.executeQuery(null, "SELECT id FROM vault_grant", { cur ->
            val ids = ArrayList<String>()
            while (cur.next().value) ids += cur.getString(0).orEmpty()
            QueryResult.Value(ids)
        }, 0).value

        db.transaction {
            // DELETE removes rows only, so tables, indexes and triggers stay. The name is quoted
            // as an identifier.
            for (name in old) dbd.execute(null, "DELETE FROM \"$name\"", 0)
        }
        // Keystore failures are ignored; the rows are already gone.
        for (id in fresh) runCatching { keys.deleteGrant(id) }
    }
}
