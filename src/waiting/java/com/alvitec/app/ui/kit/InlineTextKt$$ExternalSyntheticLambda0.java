/*
 * Collects small static helpers that serve as one-line shortcuts: null checks, string building,
 * reading and binding cursor and statement columns, closing a resource, putting a JSON primitive
 * into a map, folding a list into a hash, and mapping a FillResult to a small int. They share no
 * state and differ only by parameter types, so the argument types at a call site decide which
 * overload runs.
 */
package com.alvitec.app.ui.kit;

import androidx.compose.ui.input.key.Key_androidKt;
import androidx.compose.ui.internal.InlineClassHelperKt;
import androidx.room.driver.SupportSQLiteStatement;
import androidx.startup.StartupException;

import app.cash.sqldelight.driver.android.AndroidCursor;
import app.cash.sqldelight.driver.android.AndroidStatement;

import com.alvitec.core.vault.FillResult;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonPrimitive;

public abstract /* synthetic */ class InlineTextKt$$ExternalSyntheticLambda0 {

    public static /* synthetic */ void m(int i, int i2, int i3, int i4, int i5) {
        Key_androidKt.Key(i);
        Key_androidKt.Key(i2);
        Key_androidKt.Key(i3);
        Key_androidKt.Key(i4);
        Key_androidKt.Key(i5);
    }

    /**
     * Throws NullPointerException at the first null, checking left to right.
     */
    public static /* synthetic */ void m(String str, String str2, String str3, String str4, String str5) {
        Objects.requireNonNull(str);
        Objects.requireNonNull(str2);
        Objects.requireNonNull(str3);
        Objects.requireNonNull(str4);
        Objects.requireNonNull(str5);
    }

    /**
     * Closes res and returns right after the close; the executor handling below is the
     * shutdown-and-wait path.
     */
    public static /* synthetic */ void m(AutoCloseable res) throws Exception {
        if (res instanceof AutoCloseable) {
            res.close();
            return;
        }
        if (!(res instanceof ExecutorService)) {
            throw new IllegalArgumentException();
        }
        ExecutorService es = (ExecutorService) res;
        // The common pool is left running, and an executor that has already terminated needs no
        // shutdown.
        if (es == ForkJoinPool.commonPool()) return;
        boolean terminated = es.isTerminated();
        if (terminated) {
            return;
        }
        // Requests an orderly shutdown, then waits in one-day slices until termination is
        // reported. The first interrupt escalates to shutdownNow; later interrupts only loop
        // again.
        es.shutdown();
        boolean interrupted = false;
        boolean terminated2 = terminated;
        while (!terminated2) {
            try {
                terminated2 = es.awaitTermination(1L, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                if (!interrupted) {
                    es.shutdownNow();
                    interrupted = true;
                }
            }
        }
        // Restores the interrupt status that the wait loop swallowed, so the caller still sees it.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Mutates sb as well as returning its full text: with sb holding "a", str "b" and c ':', the
     * result is "ab:".
     */
    public static /* synthetic */ String m(StringBuilder sb, String str, char c) {
        sb.append(str);
        sb.append(c);
        return sb.toString();
    }

    /**
     * Joins str, i, str2 and i2 in that order: m(3, 4, "x", "/") gives "x3/4".
     */
    public static /* synthetic */ String m(int i, int i2, String str, String str2) {
        return new StringBuilder(str).append(i).append(str2).append(i2).toString();
    }

    public static /* synthetic */ StartupException m(String str) {
        InlineClassHelperKt.throwIllegalStateExceptionForNullCheck(str);
        return new StartupException(0);
    }

    /**
     * Appends the char as a character, not as its code: ("a", '-', "b") gives "a-b".
     */
    public static /* synthetic */ String m(String str, char c, String str2) {
        return str + c + str2;
    }

    public static /* synthetic */ String m(long v, String str, String str2) {
        return new StringBuilder(str).append(v).append(str2).toString();
    }

    /**
     * str is only null-checked, not used; the result is the text in column i of the cursor's
     * current row.
     */
    public static /* synthetic */ String m(String str, AndroidCursor cursor, int i) {
        Objects.requireNonNull(str);
        return cursor.getString(i);
    }

    public static /* synthetic */ Long m(AndroidCursor cursor, int i) {
        return cursor.getLong(i);
    }

    public static /* synthetic */ String m_2(AndroidCursor cursor, int i) {
        return cursor.getString(i);
    }

    /**
     * Binds str to index i and then str2 to index i2.
     */
    public static /* synthetic */ void m(AndroidStatement p, int i, String str, int i2, String str2) {
        p.bindString(i, str);
        p.bindString(i2, str2);
    }

    /**
     * Returns the builder unfinished so the caller can keep appending: (90, "in ", "s") holds "in
     * 90s".
     */
    public static /* synthetic */ StringBuilder m_3(long seconds, String str, String str2) {
        return new StringBuilder(str).append(seconds).append(str2);
    }

    /**
     * Wraps value as a JSON primitive, stores it under key, and returns what the map held there
     * before, or null if the key was new.
     */
    public static /* synthetic */ Object m(String value, LinkedHashMap map, String key) {
        JsonPrimitive primitive = JsonElementKt.JsonPrimitive(value);
        return map.put(key, primitive);
    }

    /**
     * Same closing logic as the AutoCloseable overload, applied to a statement.
     */
    public static /* synthetic */ void m(SupportSQLiteStatement res) throws Exception {
        if (res instanceof AutoCloseable) {
            res.close();
            return;
        }
        if (!(res instanceof ExecutorService)) {
            throw new IllegalArgumentException();
        }
        ExecutorService es = (ExecutorService) res;
        if (es == ForkJoinPool.commonPool()) return;
        boolean terminated = es.isTerminated();
        if (terminated) {
            return;
        }
        es.shutdown();
        boolean interrupted = false;
        boolean terminated2 = terminated;
        while (!terminated2) {
            try {
                terminated2 = es.awaitTermination(1L, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                if (!interrupted) {
                    es.shutdownNow();
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * One step of a hash combine: with a list hash of 7, a result of 3 and i of 31, it gives (7 +
     * 3) * 31 = 310. Int overflow wraps silently.
     */
    public static /* synthetic */ int m(List list, int result, int i) {
        return (list.hashCode() + result) * i;
    }

    /**
     * Maps a FillResult to a fixed index: null gives -1, Refused gives 0, Done gives 1, and any
     * other subtype gives -2 rather than throwing.
     */
    public static /* synthetic */ int switchDispatch(FillResult r) {
        if (r == null) {
            return -1;
        }
        if (r instanceof FillResult.Refused) {
            return 0;
        }
        if (r instanceof FillResult.Done) {
            return 1;
        }
        return -2;
    }
}
