/*
 * Database open callback that passes the version hooks straight to its superclass and only adds
 * write-ahead logging at configure time.
 */
package com.alvitec.app.system;

import androidx.sqlite.db.SupportSQLiteDatabase;

import app.cash.sqldelight.db.AfterVersion;
import app.cash.sqldelight.db.QueryResult;
import app.cash.sqldelight.db.SqlSchema;
import app.cash.sqldelight.driver.android.AndroidSqliteDriver;

/**
 * Open callback for the file-backed database: turns on write-ahead logging.
 */
public final class FileDriverCallback extends AndroidSqliteDriver.Callback {
    public FileDriverCallback(SqlSchema<QueryResult.Value<kotlin.Unit>> schema, AfterVersion[] versions) {
        super(schema, versions);
    }

    @Override
    public final void onConfigure(SupportSQLiteDatabase db) {
        // Set here so the mode applies before any read or write.
        db.enableWriteAheadLogging();
    }
}
