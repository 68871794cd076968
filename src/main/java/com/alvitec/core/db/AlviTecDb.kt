/*
 * The app's database as SQLDelight would generate it: one interface with the query groups, a
 * Schema that creates every table, index and full-text table, and a factory over a driver. The
 * search text is an FTS4 table, since the SQLite that Android ships may lack FTS5. driver opens
 * the file-backed database with write-ahead logging through FileDriverCallback and rebuilds the
 * tables that drifted from the schema.
 */
package com.alvitec.core.db

import android.content.Context
import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.alvitec.app.system.FileDriverCallback
import com.alvitec.core.db.core.AlviTecDbImpl
import com.alvitec.core.system.LocalSchema

/**
 * The query groups of the app's database. Every group is served by the one merged IndexQueries,
 * so a write through one group wakes the listeners of every other.
 */
interface AlviTecDb : Transacter {
    val indexQueries: IndexQueries
    val vaultQueries: IndexQueries
    val settingsQueries: IndexQueries
    val securityQueries: IndexQueries
    val outboxQueries: IndexQueries
    val memoryQueries: IndexQueries
    val customQueries: IndexQueries
    val processesQueries: IndexQueries
    val wishesQueries: IndexQueries
    val pagesQueries: IndexQueries
    val tasksQueries: IndexQueries

    companion object {
        /** The schema that every driver of this database is opened with. */
        val Schema: SqlSchema<QueryResult.Value<Unit>> get() = AlviTecDbImpl.Schema

        /** The database over [driver]; the driver must already hold the schema. */
        operator fun invoke(driver: SqlDriver): AlviTecDb = AlviTecDbImpl(driver)

        /**
         * Opens the database file [name] in write-ahead logging mode, creating or migrating the
         * schema on first use; tables that drifted from the schema are rebuilt against a fresh
         * copy of it in memory (LocalSchema). The app start calls this once.
         */
        fun driver(context: Context, name: String = "alvitec.db", vararg versions: AfterVersion): AndroidSqliteDriver =
            AndroidSqliteDriver(Schema, context, name, callback = FileDriverCallback(Schema, versions)).also { file ->
                AndroidSqliteDriver(Schema, context, null).use { fresh -> LocalSchema.rebuild(file, fresh) }
            }
    }
}
