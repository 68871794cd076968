/*
 * Holds patterns for pid header lines, quoted thread lines with a sysTid, native pc frame lines
 * and runs of whitespace, and trims lists of lines to a bounded payload.
 */
package com.alvitec.core.system;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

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
}
