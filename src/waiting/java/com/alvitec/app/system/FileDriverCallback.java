/*
 * Database open callback that passes the version hooks straight to its superclass and only adds
 * write-ahead logging at configure time.
 */
package com.alvitec.app.system;

import androidx.room.RoomConnectionManager$SupportOpenHelperCallback;
import androidx.sqlite.db.framework.FrameworkSQLiteDatabase;

import app.cash.sqldelight.db.AfterVersion;

/**
 * Open callback for the file-backed database: turns on write-ahead logging.
 */
public final class FileDriverCallback extends RoomConnectionManager$SupportOpenHelperCallback {
    public FileDriverCallback(AfterVersion[] versions) {
        super(versions);
    }

    @Override
    public final void onConfigure(FrameworkSQLiteDatabase db) {
        // Set here so the mode applies before any read or write.
        db.delegate.enableWriteAheadLogging();
    }
}
