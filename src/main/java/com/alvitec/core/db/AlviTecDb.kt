/*
 * The app's database as SQLDelight would generate it: one interface with the query groups, a
 * Schema that creates every table, index and full-text table, and a factory over a driver. The
 * search text is an FTS4 table, since the SQLite that Android ships may lack FTS5. driver opens
 * the file-backed database with write-ahead logging through FileDriverCallback.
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
         * schema on first use. The app start calls this once.
         */
        fun driver(context: Context, name: String = "alvitec.db", vararg versions: AfterVersion): AndroidSqliteDriver =
            AndroidSqliteDriver(Schema, context, name, callback = FileDriverCallback(Schema, versions))
    }
}
