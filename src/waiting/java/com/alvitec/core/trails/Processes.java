/*
 * Keeps a table of process rows through generated SQL queries and mirrors every write in an
 * in-memory counter. start inserts a row with its told list encoded as JSON, setWork rewrites a
 * row's work and updated time, and end deletes the row and then reports the id to the gone
 * callback. Each write notifies the database's query listeners and then increments tick, which
 * observers read through changes. get and of read rows back and turn each one into a
 * ProcessRecord.
 */
package com.alvitec.core.trails;

import app.cash.sqldelight.TransacterImpl;
import app.cash.sqldelight.driver.android.AndroidSqliteDriver;

import com.alvitec.app.Wiring$10;
import com.alvitec.app.Wiring$processes$1;
import com.alvitec.app.ui.kit.RowsKt$$ExternalSyntheticLambda0;
import com.alvitec.core.backend.BackendKt;
import com.alvitec.core.db.IndexQueries;
import com.alvitec.core.db.PagesQueries$$ExternalSyntheticLambda2;
import com.alvitec.core.db.PagesQueries$$ExternalSyntheticLambda8;
import com.alvitec.core.db.ProcessesQueries$OfKindQuery;
import com.alvitec.core.db.VaultQueries$$ExternalSyntheticLambda3;
import com.alvitec.core.db.core.AlviTecDbImpl;
import com.alvitec.core.vault.BwFile$$ExternalSyntheticLambda0;
import com.alvitec.core.vault.Vault$$ExternalSyntheticLambda0;

import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Result$Failure;
import kotlin.ResultKt;
import kotlin.UIntArray$Iterator;
import kotlin.collections.CollectionsKt__IterablesKt;
import kotlin.collections.EmptyList;
import kotlin.enums.EnumEntriesList;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.ReadonlyStateFlow;
import kotlinx.coroutines.flow.StateFlowImpl;
import kotlinx.serialization.internal.ArrayListSerializer;
import kotlinx.serialization.internal.StringSerializer;

/**
 * Running processes, one row each in the process table. Ended rows are deleted, not
 * marked, so every row names a process that was started and not yet ended.
 */
public final class Processes {

    /**
     * Encodes and decodes the told column as a JSON list of strings.
     */
    public static final ArrayListSerializer strings;
    public final AlviTecDbImpl db;
    /**
     * Supplies the id for each new row in start.
     */
    public final Function0 newId;
    /**
     * Counts writes from zero and is incremented once after every start, setWork and end.
     */
    public final StateFlowImpl tick;
    public final ReadonlyStateFlow changes;
    /**
     * Receives the id of each row that end deletes, and can be replaced through setGone.
     */
    public Function1 gone;

    static {
        StringSerializer string = StringSerializer.INSTANCE;
        strings = new ArrayListSerializer(string, 0);
    }

    public Processes(AlviTecDbImpl db) {
        db.getClass();
        this.db = db;
        // newId is final, so only gone can be swapped after construction.
        newId = new BwFile$$ExternalSyntheticLambda0(21);
        tick = (StateFlowImpl) FlowKt.MutableStateFlow(0L);
        changes = (ReadonlyStateFlow) FlowKt.asStateFlow(tick);
        gone = new Vault$$ExternalSyntheticLambda0(1);
    }

    /**
     * Unknown kind keys fall back to Feedback instead of failing, so every row still yields a
     * record.
     */
    public static ProcessRecord record(com.alvitec.core.db.Process row) {
        String id = row.id;
        EnumEntriesList entries = ProcessKind.$ENTRIES;
        entries.getClass();
        UIntArray$Iterator iterator = new UIntArray$Iterator(entries);
        ProcessKind kind = null;
        while (iterator.hasNext()) {
            ProcessKind candidate = (ProcessKind) iterator.next();
            if (candidate.key.equals(row.kind)) {
                kind = candidate;
                break;
            }
        }
        if (kind == null) {
            kind = ProcessKind.Feedback;
        }
        Object decoded;
        // Any failure to decode told, such as text that is not a JSON array, yields an empty list
        // rather than an exception.
        try {
            decoded = (List) BackendKt.WireJson.decodeFromString(row.told, strings);
        } catch (Throwable th) {
            decoded = ResultKt.createFailure(th);
        }
        List told = (List) (decoded instanceof Result$Failure ? EmptyList.INSTANCE : decoded);
        String work = row.work;
        long updated = row.updated;
        ProcessRecord record = new ProcessRecord();
        record.id = id;
        record.kind = kind;
        record.told = told;
        record.work = work;
        record.updated = updated;
        VarHandle.storeStoreFence();
        return record;
    }

    public final IndexQueries getQ() {
        return db.processesQueries;
    }

    /**
     * Takes the raw kind key rather than a ProcessKind, and returns null when no row matches.
     */
    public final ProcessRecord get(String kind) {
        kind.getClass();
        IndexQueries q = getQ();
        PagesQueries$$ExternalSyntheticLambda2 mapper = new PagesQueries$$ExternalSyntheticLambda2(25);
        VarHandle.storeStoreFence();
        ProcessesQueries$OfKindQuery query = new ProcessesQueries$OfKindQuery(1);
        query.this$0 = q;
        query.driver = mapper;
        query.kind = kind;
        VarHandle.storeStoreFence();
        com.alvitec.core.db.Process process = (com.alvitec.core.db.Process) query.executeAsOneOrNull();
        if (process != null) {
            return record(process);
        }
        return null;
    }

    /**
     * Returns every row of the kind, each converted through record, in query result order.
     */
    public final ArrayList of(ProcessKind kind) {
        IndexQueries q = getQ();
        String key = kind.key;
        PagesQueries$$ExternalSyntheticLambda2 mapper = new PagesQueries$$ExternalSyntheticLambda2(22);
        VarHandle.storeStoreFence();
        ProcessesQueries$OfKindQuery query = new ProcessesQueries$OfKindQuery(0);
        query.this$0 = q;
        query.driver = mapper;
        query.kind = key;
        VarHandle.storeStoreFence();
        List rows = query.executeAsList();
        ArrayList records = new ArrayList<>(CollectionsKt__IterablesKt.collectionSizeOrDefault(rows, 10));
        for (Object row : rows) {
            records.add(record((com.alvitec.core.db.Process) row));
        }
        return records;
    }

    public final void setGone(Wiring$10 gone) {
        this.gone = gone;
    }

    /**
     * Blank entries are dropped before encoding, so a told list of a, a blank string and b is
     * stored as the list a, b. Both created and updated get the same clock reading, and work
     * starts as NULL.
     */
    public final String start(ProcessKind kind, List list) {
        list.getClass();
        String id = (String) newId.invoke();
        long now = ((Number) Wiring$processes$1.INSTANCE.invoke()).longValue();
        TransacterImpl q = getQ();
        String key = kind.key;
        ArrayList told = new ArrayList<>();
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            Object element = iterator.next();
            if (!StringsKt.isBlank((String) element)) {
                told.add(element);
            }
        }
        // The filtered list, even when empty, is stored as JSON text, so the told column never
        // receives NULL from here.
        String encodeToString = BackendKt.WireJson.encodeToString(strings, told);
        id.getClass();
        AndroidSqliteDriver driver = (AndroidSqliteDriver) q.driver;
        PagesQueries$$ExternalSyntheticLambda8 binder = new PagesQueries$$ExternalSyntheticLambda8(1);
        binder.f$0 = id;
        binder.f$1 = key;
        binder.f$3 = encodeToString;
        binder.f$5 = now;
        binder.f$6 = now;
        VarHandle.storeStoreFence();
        // The same numeric identifier goes to notifyQueries below, which ties the notification to
        // this statement.
        driver.execute(748471088,
                "INSERT INTO process(id, kind, told, work, created, updated) VALUES (?, ?, ?, NULL, ?, ?)", binder);
        q.notifyQueries(748471088, new PagesQueries$$ExternalSyntheticLambda2(26));
        // Tick is bumped only after the insert and the notification, so an observer that reacts to
        // the new value finds the row already stored.
        tick.setValue(((Number) tick.getValue()).longValue() + 1L);
        return id;
    }

    /**
     * Leaves created and told untouched. An id with no row changes nothing, yet listeners are
     * still notified and tick still increases.
     */
    public final void setWork(String id, String work) {
        id.getClass();
        TransacterImpl q = getQ();
        long now = ((Number) Wiring$processes$1.INSTANCE.invoke()).longValue();
        AndroidSqliteDriver driver = (AndroidSqliteDriver) q.driver;
        VaultQueries$$ExternalSyntheticLambda3 binder = new VaultQueries$$ExternalSyntheticLambda3(5);
        binder.f$0 = work;
        binder.f$1 = now;
        binder.f$2 = id;
        VarHandle.storeStoreFence();
        driver.execute(-1686049843, "UPDATE process SET work = ?, updated = ? WHERE id = ?", binder);
        q.notifyQueries(-1686049843, new PagesQueries$$ExternalSyntheticLambda2(24));
        tick.setValue(((Number) tick.getValue()).longValue() + 1L);
    }

    /**
     * The gone callback runs even when no row had this id, and it runs before tick increases, so
     * if it throws, tick is not bumped.
     */
    public final void end(String id) {
        id.getClass();
        TransacterImpl q = getQ();
        AndroidSqliteDriver driver = (AndroidSqliteDriver) q.driver;
        RowsKt$$ExternalSyntheticLambda0 binder = new RowsKt$$ExternalSyntheticLambda0(7);
        binder.f$0 = id;
        VarHandle.storeStoreFence();
        driver.execute(1055206398, "DELETE FROM process WHERE id = ?", binder);
        q.notifyQueries(1055206398, new PagesQueries$$ExternalSyntheticLambda2(27));
        gone.invoke(id);
        tick.setValue(((Number) tick.getValue()).longValue() + 1L);
    }
}
