/*
 * The generated-style implementation of AlviTecDb: one merged IndexQueries serves every query
 * group, and Schema holds the CREATE statement of each table, index and full-text table. The
 * search text lives in an FTS4 table keyed by docid, the id of its search_doc row.
 */
package com.alvitec.core.db.core

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.alvitec.core.db.AlviTecDb
import com.alvitec.core.db.IndexQueries

/**
 * The database over one driver. Every accessor returns the same IndexQueries, so transactions and
 * change notifications are shared.
 */
class AlviTecDbImpl(driver: SqlDriver) : TransacterImpl(driver), AlviTecDb {
    /**
     * Built once, when the database object is made, over the same driver the transacter holds.
     * Each getter below hands back this one instance, so a caller that holds, say, vaultQueries
     * and another that holds tasksQueries are working with the same object.
     */
    private val queries = IndexQueries(driver)
    override val indexQueries: IndexQueries get() = queries
    override val vaultQueries: IndexQueries get() = queries
    override val settingsQueries: IndexQueries get() = queries
    override val securityQueries: IndexQueries get() = queries
    override val outboxQueries: IndexQueries get() = queries
    override val memoryQueries: IndexQueries get() = queries
    override val customQueries: IndexQueries get() = queries
    override val processesQueries: IndexQueries get() = queries
    override val wishesQueries: IndexQueries get() = queries
    override val pagesQueries: IndexQueries get() = queries
    override val tasksQueries: IndexQueries get() = queries

    /**
     * Creates the whole schema at version 1. There is no earlier version to migrate from; drifted
     * tables are rebuilt by LocalSchema against a fresh copy of this schema.
     */
    object Schema : SqlSchema<QueryResult.Value<Unit>> {
        /**
         * The driver sets this number against the one stored in the database file. Since migrate
         * runs no statements, changing it would alter only that stored number. Tables whose shape
         * differs from statements are left to LocalSchema's rebuild.
         */
        override val version: Long get() = 1

        /** Every statement that create runs, tables first, in file order. */
        val statements = listOf(
            "CREATE TABLE setting (key TEXT NOT NULL PRIMARY KEY, value TEXT NOT NULL)",
            "CREATE TABLE outbox (client_id TEXT NOT NULL PRIMARY KEY, body TEXT NOT NULL)",
            """
            |CREATE TABLE vault_item (id TEXT NOT NULL PRIMARY KEY, kind TEXT NOT NULL, title TEXT NOT NULL,
            |  username TEXT NOT NULL, hint TEXT NOT NULL, group_name TEXT, service TEXT, fields TEXT NOT NULL,
            |  holds TEXT NOT NULL, parts TEXT NOT NULL, sign_in_with TEXT, password_tag TEXT, totp_tag TEXT,
            |  password_since INTEGER, sealed_key BLOB NOT NULL, payload BLOB NOT NULL, created INTEGER NOT NULL,
            |  updated INTEGER NOT NULL, used INTEGER NOT NULL, deleted_at INTEGER)
            """.trimMargin(),
            "CREATE TABLE vault_site (item_id TEXT NOT NULL, site TEXT NOT NULL, url TEXT NOT NULL, verified INTEGER NOT NULL, PRIMARY KEY (item_id, site))",
            "CREATE TABLE vault_tag (item_id TEXT NOT NULL, tag TEXT NOT NULL, PRIMARY KEY (item_id, tag))",
            "CREATE TABLE vault_source (fingerprint TEXT NOT NULL, item_id TEXT NOT NULL, PRIMARY KEY (fingerprint, item_id))",
            "CREATE TABLE vault_pending (id INTEGER PRIMARY KEY AUTOINCREMENT, item_id TEXT NOT NULL, sealed_key BLOB NOT NULL, payload BLOB NOT NULL, at INTEGER NOT NULL)",
            "CREATE TABLE vault_grant (id TEXT NOT NULL PRIMARY KEY, owner TEXT NOT NULL, created INTEGER NOT NULL)",
            "CREATE TABLE vault_grant_key (grant_id TEXT NOT NULL, item_id TEXT NOT NULL, pending_id INTEGER NOT NULL, wrapped BLOB NOT NULL, PRIMARY KEY (grant_id, item_id, pending_id))",
            "CREATE TABLE vault_grant_api (grant_id TEXT NOT NULL, item_id TEXT NOT NULL, PRIMARY KEY (grant_id, item_id))",
            "CREATE TABLE offer (id INTEGER PRIMARY KEY AUTOINCREMENT, target TEXT NOT NULL, title TEXT NOT NULL, icon TEXT NOT NULL, action TEXT NOT NULL, aliases TEXT NOT NULL, origin TEXT NOT NULL, at INTEGER NOT NULL, used_at INTEGER NOT NULL, uses INTEGER NOT NULL)",
            "CREATE TABLE dropped_offer (target TEXT NOT NULL, at INTEGER NOT NULL)",
            "CREATE TABLE memory (id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT NOT NULL, source TEXT NOT NULL, at INTEGER NOT NULL)",
            "CREATE TABLE activity (id INTEGER PRIMARY KEY AUTOINCREMENT, at INTEGER NOT NULL, said TEXT NOT NULL, picked TEXT)",
            """
            |CREATE TABLE task (id TEXT NOT NULL PRIMARY KEY, title TEXT NOT NULL, agent TEXT NOT NULL, feature TEXT NOT NULL,
            |  input TEXT NOT NULL, state TEXT NOT NULL, calls TEXT NOT NULL DEFAULT '[]', results TEXT NOT NULL DEFAULT '[]',
            |  running TEXT, tabs TEXT NOT NULL DEFAULT '[]', turns INTEGER NOT NULL DEFAULT 0, said TEXT NOT NULL DEFAULT '[]',
            |  base INTEGER NOT NULL DEFAULT 0, summary TEXT, steps TEXT NOT NULL DEFAULT '[]', run_started INTEGER NOT NULL DEFAULT 0,
            |  follow_up TEXT, started INTEGER NOT NULL, updated INTEGER NOT NULL)
            """.trimMargin(),
            "CREATE TABLE task_turn (task_id TEXT NOT NULL, turn INTEGER NOT NULL, body TEXT NOT NULL, PRIMARY KEY (task_id, turn))",
            "CREATE TABLE need (id TEXT NOT NULL PRIMARY KEY, task_id TEXT NOT NULL, question TEXT NOT NULL, reply TEXT NOT NULL, options TEXT NOT NULL, tab TEXT, ref TEXT, target TEXT, answer TEXT, at INTEGER NOT NULL)",
            "CREATE TABLE page (id TEXT NOT NULL PRIMARY KEY, url TEXT NOT NULL, title TEXT NOT NULL, opener TEXT NOT NULL, state TEXT NOT NULL, scroll_x INTEGER NOT NULL DEFAULT 0, scroll_y INTEGER NOT NULL DEFAULT 0, desktop INTEGER NOT NULL DEFAULT 0, last_seen INTEGER NOT NULL)",
            "CREATE TABLE visit (id INTEGER PRIMARY KEY AUTOINCREMENT, page_id TEXT NOT NULL, url TEXT NOT NULL, site TEXT NOT NULL, title TEXT NOT NULL, at INTEGER NOT NULL)",
            "CREATE INDEX visit_url ON visit(url)",
            "CREATE TABLE process (id TEXT NOT NULL PRIMARY KEY, kind TEXT NOT NULL, told TEXT NOT NULL, work TEXT, created INTEGER NOT NULL, updated INTEGER NOT NULL)",
            "CREATE TABLE wish (id INTEGER PRIMARY KEY AUTOINCREMENT, does TEXT NOT NULL, kind TEXT NOT NULL, value TEXT NOT NULL, title TEXT NOT NULL, at INTEGER NOT NULL, UNIQUE (does, kind, value))",
            "CREATE TABLE custom_page (id TEXT NOT NULL PRIMARY KEY, title TEXT NOT NULL, overview TEXT NOT NULL, origin TEXT NOT NULL, read_from TEXT NOT NULL, sources TEXT NOT NULL, pictures TEXT NOT NULL, open INTEGER NOT NULL, used_at INTEGER NOT NULL, written_at INTEGER NOT NULL, conversation TEXT)",
            "CREATE TABLE search_doc (id INTEGER PRIMARY KEY AUTOINCREMENT, source TEXT NOT NULL, ref TEXT NOT NULL, url TEXT, title TEXT NOT NULL, meta TEXT NOT NULL, lead TEXT NOT NULL, at INTEGER NOT NULL, weight INTEGER NOT NULL, UNIQUE (source, ref))",
            "CREATE VIRTUAL TABLE search_text USING fts4(title, words)",
            "CREATE TABLE verdict (site TEXT NOT NULL PRIMARY KEY, verdict TEXT NOT NULL, reason TEXT NOT NULL, at INTEGER NOT NULL)",
        )

        /**
         * Runs every statement of statements, one by one, in list order, each with no parameters.
         * The order matters: the visit_url index names the visit table, so it must follow that
         * table's CREATE. If a statement throws, for example because its table already exists, the
         * loop stops and the later statements are not run.
         */
        override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
            // A null identifier keeps the statement out of the driver's statement cache; 0 is the
            // count of bound arguments, since these statements take none.
            for (sql in statements) driver.execute(null, sql, 0)
            return QueryResult.Unit
        }

        /**
         * Returns at once for any pair of versions, without touching the driver. The AfterVersion
         * callbacks passed in are not run here.
         */
        override fun migrate(
            driver: SqlDriver,
            oldVersion: Long,
            newVersion: Long,
            vararg callbacks: AfterVersion,
        ): QueryResult.Value<Unit> = QueryResult.Unit
    }
}
