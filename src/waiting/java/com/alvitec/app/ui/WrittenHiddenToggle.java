/*
 * Marks or unmarks one key in the shell's writtenHidden map: kind 0 stores TRUE under the key, and
 * any other kind removes the entry rather than storing false. wiring and key must be set first.
 */
package com.alvitec.app.ui;

import com.alvitec.app.Wiring;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class WrittenHiddenToggle implements Function0 {
    public final int kind;
    public String key;
    public Wiring wiring;

    public WrittenHiddenToggle(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                this.wiring.shell.writtenHidden.put(this.key, Boolean.TRUE);
                return Unit.INSTANCE;
            default:
                this.wiring.shell.writtenHidden.remove(this.key);
                return Unit.INSTANCE;

        }
    }
}
