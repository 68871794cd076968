/*
 * PageReader that ignores its arguments and always answers JsonNull at once; one shared INSTANCE
 * serves all callers.
 */
package com.alvitec.core.agents;

import java.util.List;

import kotlin.coroutines.Continuation;

import kotlinx.serialization.json.JsonNull;

public final class ToolRegistry$1 implements PageReader {
    public static final ToolRegistry$1 INSTANCE = new ToolRegistry$1();
    public ToolRegistry$1() {
    }

    @Override
    public Object reread(List focus, Continuation continuation) {
        // Returns without suspending, so the continuation is never used.
        return JsonNull.INSTANCE;
    }
}
