/*
 * Bundles a named, described action with its handler and an undo flag.
 */
package com.alvitec.core.request;

import kotlin.jvm.functions.Function1;

public final class Command {
    public final String does;
    public final String name;
    public final Function1 run;
    public final boolean undoable;

    public Command(String name, String does, boolean undoable, Function1 run) {
        this.name = name;
        this.does = does;
        this.undoable = undoable;
        this.run = run;
    }

    /**
     * undoable is true only when bit 8 of mask is clear: mask 0 gives true, while mask 8 or 12
     * gives false.
     */
    public Command(String name, String does, Function1<? super CommandCall, ?> run, int mask) {
        this(name, does, (mask & 8) == 0, run);
    }
}
