/*
 * Keeps a table of process rows through generated SQL queries and mirrors every write in an
 * in-memory counter. start inserts a row with its told list encoded as JSON, setWork rewrites a
 * row's work and updated time, and end deletes the row and then reports the id to the gone
 * callback. Each write notifies the database's query listeners and then increments tick, which
 * observers read through changes. get and of read rows back and turn each one into a
 * ProcessRecord.
 */
package com.alvitec.core.trails;

import com.alvitec.app.ProcessesTimeKt;
import com.alvitec.core.backend.BackendKt;
import com.alvitec.core.db.IndexQueries;
import com.alvitec.core.db.core.AlviTecDbImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;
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
    public final MutableStateFlow<Long> tick;
    public final StateFlow<Long> changes;
    /**
     * Receives the id of each row that end deletes, and can be replaced through setGone.
     */
    public Function1 gone;

    static {
        StringSerializer string = StringSerializer.INSTANCE;
        strings = new ArrayListSerializer(string);
    }

    public Processes(AlviTecDbImpl db) {
        db.getClass();
        this.db = db;
        // newId is final, so only gone can be swapped after construction.
        newId = () -> UUID.randomUUID().toString();
        tick = StateFlowKt.MutableStateFlow(0L);
        changes = FlowKt.asStateFlow(tick);
        gone = id -> Unit.INSTANCE;
    }

    /**
     * Unknown kind keys fall back to Feedback instead of failing, so every row still yields a
     * record.
     */
    public static ProcessRecord record(com.alvitec.core.db.Process row) {
        String id = row.getId();
        Iterator iterator = ProcessKind.getEntries().iterator();
        ProcessKind kind = null;
        while (iterator.hasNext()) {
            ProcessKind candidate = (ProcessKind) iterator.next();
            if (candidate.key.equals(row.getKind())) {
                kind = candidate;
                break;
            }
        }
        if (kind == null) {
            kind = ProcessKind.Feedback;
        }
        List told;
        // Any failure to decode told, such as text that is not a JSON array, yields an empty list
        // rather than an exception.
        try {
            told = (List) BackendKt.WireJson.decodeFromString(strings, row.getTold());
        } catch (Throwable th) {
            told = EmptyList.INSTANCE;
        }
        String work = row.getWork();
        long updated = row.getUpdated();
        return new ProcessRecord(id, kind, told, work, updated);
    }

    public final IndexQueries getQ() {
        return db.getProcessesQueries();
    }

    /**
     * Takes the raw kind key rather than a ProcessKind, and returns null when no row matches.
     */
    public final ProcessRecord get(String id) {
        id.getClass();
        com.alvitec.core.db.Process process = getQ().process(id).executeAsOneOrNull();
        if (process != null) {
            return record(process);
        }
        return null;
    }

    /**
     * Returns every row of the kind, each converted through record, in query result order.
     */
    public final ArrayList<ProcessRecord> of(ProcessKind kind) {
        List rows = getQ().ofKind(kind.key).executeAsList();
        ArrayList<ProcessRecord> records = new ArrayList<>(rows.size());
        for (Object row : rows) {
            records.add(record((com.alvitec.core.db.Process) row));
        }
        return records;
    }

    /** The processes' clock, in epoch milliseconds. */
    public final long now() {
        return ((Number) ProcessesTimeKt.getProcessesTime().invoke()).longValue();
    }

    public final void setGone(Function1 gone) {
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
        long now = ((Number) ProcessesTimeKt.getProcessesTime().invoke()).longValue();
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
        getQ().startProcess(id, key, encodeToString, now, now);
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
        long now = ((Number) ProcessesTimeKt.getProcessesTime().invoke()).longValue();
        getQ().setWork(work, now, id);
        tick.setValue(((Number) tick.getValue()).longValue() + 1L);
    }

    /**
     * The gone callback runs even when no row had this id, and it runs before tick increases, so
     * if it throws, tick is not bumped.
     */
    public final void end(String id) {
        id.getClass();
        getQ().endProcess(id);
        gone.invoke(id);
        tick.setValue(((Number) tick.getValue()).longValue() + 1L);
    }
}
