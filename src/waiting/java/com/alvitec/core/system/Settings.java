/*
 * Reads and writes string settings by key in the database's setting table, and keeps state flows
 * as fields for individual settings. get returns the stored value, or null when no row has the
 * key. put with a null value deletes the row; any other value goes through the generated put
 * query.
 */
package com.alvitec.core.system;

import app.cash.sqldelight.TransacterImpl;
import app.cash.sqldelight.driver.android.AndroidSqliteDriver;

import com.alvitec.app.ui.kit.RowsKt$$ExternalSyntheticLambda0;
import com.alvitec.core.db.TasksQueries$$ExternalSyntheticLambda1;
import com.alvitec.core.db.core.AlviTecDbImpl;

import java.lang.invoke.VarHandle;

import kotlinx.coroutines.flow.ReadonlyStateFlow;
import kotlinx.coroutines.flow.StateFlowImpl;

/** Key-value settings kept in the database's setting table. */
public final class Settings {

    public ReadonlyStateFlow bandTabLeft;
    public ReadonlyStateFlow codesPanel;
    public StateFlowImpl codesValue;
    public AlviTecDbImpl db;
    public ReadonlyStateFlow directCommands;
    public ReadonlyStateFlow directNotice;
    public StateFlowImpl directNoticeValue;
    public StateFlowImpl directValue;
    public StateFlowImpl introValue;
    public StateFlowImpl provider;
    public ReadonlyStateFlow searchProvider;
    public ReadonlyStateFlow startIntro;
    public StateFlowImpl tabLeft;
    public ReadonlyStateFlow theme;
    public StateFlowImpl themeValue;
    public ReadonlyStateFlow translateTo;
    public StateFlowImpl translateValue;

    public final String get(String key) {
        // executeAsOneOrNull yields null when the key has no row, which callers see as an unset
        // setting.
        return (String) db.getSettingsQueries().get(key).executeAsOneOrNull();
    }

    /** Stores [value] under [key]; a null value deletes the key. */
    public final void put(String key, String value) {
        if (value == null) {
            TransacterImpl settingsQueries = db.getSettingsQueries();
            // key is stored into the binder before the binder reaches execute; the fence orders
            // that write before the hand-off.
            RowsKt$$ExternalSyntheticLambda0 binder = new RowsKt$$ExternalSyntheticLambda0(8);
            binder.f$0 = key;
            VarHandle.storeStoreFence();
            ((AndroidSqliteDriver) settingsQueries.driver).execute(
                    -78313094,
                    "DELETE FROM setting WHERE key = ?",
                    binder);
            // Uses the same identifier as the delete, so listeners of setting queries are told to
            // re-query; without this, flows reading settings would keep showing the deleted value.
            settingsQueries.notifyQueries(
                    -78313094,
                    new TasksQueries$$ExternalSyntheticLambda1(3));
            return;
        }
        db.getSettingsQueries().put(key, value);
    }
}
