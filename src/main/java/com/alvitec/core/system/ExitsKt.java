/*
 * Holds patterns for pid header lines, quoted thread lines with a sysTid, native pc frame lines
 * and runs of whitespace, and trims lists of lines to a bounded payload. record puts the phone's
 * record of this app's earlier exits into the QA timeline, each with its trace lines.
 */
package com.alvitec.core.system;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.SharedPreferences;

import com.alvitec.app.SheetWiringCallbacks;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

public abstract class ExitsKt {

    public static final Regex NATIVE_FRAME = new Regex("^#\\d+ pc ");

    public static final Regex NATIVE_THREAD = new Regex("\".*\" sysTid=(\\d+)\\s*");

    public static final Regex PID = new Regex("----- pid (\\d+) at .*");

    public static final Regex SPACES = new Regex("\\s+");

    private static final int KEEP = 200;

    private static final int MAX_PAYLOAD_BYTES = 40_000;

    /**
     * The first KEEP lines, each cut to 500 characters, for as long as their UTF-8 size
     * plus 8 bytes per line stays within MAX_PAYLOAD_BYTES.
     */
    public static ArrayList bounded(ArrayList lines) {
        ArrayList bounded = new ArrayList();
        int bytes = 0;
        for (String line : (Iterable<String>) CollectionsKt.take(lines, KEEP)) {
            String kept = StringsKt.take(line, 500);
            // Each kept line costs its UTF-8 length plus 8 bytes, counted after the cut to 500
            // characters.
            bytes = bytes + kept.getBytes(StandardCharsets.UTF_8).length + 8;
            // The first line that would pass the limit is dropped and the loop ends, so no later,
            // shorter line is added. For example, 200 ASCII lines of 500 characters cost 508 each:
            // 78 lines total 39,624 bytes, and the 79th would reach 40,132, so 78 are kept.
            if (bytes > MAX_PAYLOAD_BYTES) {
                break;
            }
            bounded.add(kept);
        }
        return bounded;
    }

    /**
     * Puts the exits recorded since the last look into [timeline] under their kinds, oldest first,
     * and keeps the newest one's time in [prefs] (the "exits" preferences), so none goes in twice.
     */
    public static void record(ActivityManager manager, SharedPreferences prefs, Timeline timeline) {
        for (ProcessExit exit : since(manager, prefs.getLong("at", 0L))) {
            ArrayList<JsonElement> trace = new ArrayList<>();
            for (String line : exit.trace) trace.add(JsonElementKt.JsonPrimitive(line));
            LinkedHashMap<String, JsonElement> fields = new LinkedHashMap<>();
            fields.put("pid", JsonElementKt.JsonPrimitive(exit.pid));
            fields.put("at", JsonElementKt.JsonPrimitive(exit.at));
            fields.put("trace", new JsonArray(trace));
            timeline.record(exit.kind.tag, new JsonObject(fields), false);
            prefs.edit().putLong("at", exit.at).apply();
        }
    }

    /** The exits ExitKind names that the phone recorded after [after] (epoch ms), oldest first. */
    public static List<ProcessExit> since(ActivityManager manager, long after) {
        ArrayList<ProcessExit> exits = new ArrayList<>();
        for (ApplicationExitInfo info : manager.getHistoricalProcessExitReasons(null, 0, 0)) {
            ExitKind kind = ExitKind.of(info.getReason());
            if (kind == null || info.getTimestamp() <= after) {
                continue;
            }
            ProcessExit exit = new ProcessExit();
            exit.at = info.getTimestamp();
            exit.kind = kind;
            exit.pid = info.getPid();
            exit.trace = bounded(trace(info, kind));
            exits.add(exit);
        }
        exits.sort(new SortKeyComparator<>(0));
        return exits;
    }

    /** An ANR's dump of the process or a native crash's tombstone as lines; a crash keeps none. */
    private static ArrayList<String> trace(ApplicationExitInfo info, ExitKind kind) {
        byte[] bytes;
        try (InputStream in = info.getTraceInputStream()) {
            if (in == null) {
                return new ArrayList<>();
            }
            bytes = in.readAllBytes();
        } catch (IOException e) {
            return new ArrayList<>();
        }
        return kind == ExitKind.NATIVE_CRASH ? tombstone(bytes) : anr(new String(bytes, StandardCharsets.UTF_8), info.getPid());
    }

    /**
     * The lines of [pid]'s section of an ANR dump, each trimmed with its runs of whitespace made one
     * space; of the native threads only the main one (whose sysTid is the pid) keeps its frames.
     */
    private static ArrayList<String> anr(String text, int pid) {
        ArrayList<String> lines = new ArrayList<>();
        String own = String.valueOf(pid);
        boolean inside = false;
        boolean main = true;
        for (String raw : StringsKt.lines(text)) {
            String line = SPACES.replace(raw.trim(), " ");
            MatchResult header = PID.matchEntire(line);
            if (header != null) {
                inside = header.getGroupValues().get(1).equals(own);
                continue;
            }
            MatchResult thread = NATIVE_THREAD.matchEntire(line);
            if (thread != null) {
                main = thread.getGroupValues().get(1).equals(own);
            }
            boolean nativeLine = thread != null || NATIVE_FRAME.containsMatchIn(line);
            if (inside && !line.isEmpty() && (main || !nativeLine)) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * A tombstone (the phone's protobuf record of a native crash) as lines: the signal's name, then
     * the crashing thread's frames as "#00 pc 0000000000001234 file (function+offset)".
     */
    private static ArrayList<String> tombstone(byte[] bytes) {
        Ref.ObjectRef<String> signal = new Ref.ObjectRef<>();
        Ref.LongRef tid = new Ref.LongRef();
        HashMap<Long, ArrayList<Tombstone.Frame>> threads = new HashMap<>();
        new Proto(bytes).fields((field, value) -> {
            byte[] message = ((Proto.Value) value).bytes;
            switch ((Integer) field) {
                case 6:
                    // The crashing thread's id.
                    tid.element = ((Proto.Value) value).varint;
                    break;
                case 10:
                    SheetWiringCallbacks name = new SheetWiringCallbacks(28);
                    name.target = signal;
                    new Proto(message).fields(name);
                    break;
                case 16:
                    // One entry of the threads map: the thread's id (field 1) and the thread (field 2).
                    Ref.LongRef id = new Ref.LongRef();
                    ArrayList<Tombstone.Frame> frames = new ArrayList<>();
                    new Proto(message).fields((entryField, entry) -> {
                        if ((Integer) entryField == 1) {
                            id.element = ((Proto.Value) entry).varint;
                        } else if ((Integer) entryField == 2) {
                            SheetWiringCallbacks collect = new SheetWiringCallbacks(29);
                            collect.target = frames;
                            new Proto(((Proto.Value) entry).bytes).fields(collect);
                        }
                        return Unit.INSTANCE;
                    });
                    threads.put(id.element, frames);
                    break;
                default:
                    break;
            }
            return Unit.INSTANCE;
        });
        Tombstone tombstone = new Tombstone();
        tombstone.signal = signal.element;
        tombstone.frames = threads.getOrDefault(tid.element, new ArrayList<>());
        ArrayList<String> lines = new ArrayList<>();
        lines.add(String.valueOf(tombstone.signal));
        for (int i = 0; i < tombstone.frames.size(); i++) {
            Tombstone.Frame frame = (Tombstone.Frame) tombstone.frames.get(i);
            lines.add(String.format("#%02d pc %016x %s (%s+%d)", i, frame.relPc, frame.file, frame.function, frame.offset));
        }
        return lines;
    }
}
