/*
 * Crash record holding a signal and its stack frames, each with file, function, offset and
 * relative pc.
 */
package com.alvitec.core.system;

import java.util.List;

public final class Tombstone {

    public String signal;

    public List frames;

    public static final class Frame {

        public String file;

        public String function;

        public long offset;

        public long relPc;

        public Frame(long relPc, String function, long offset, String file) {
            this.relPc = relPc;
            this.function = function;
            this.offset = offset;
            this.file = file;
        }
    }
}
