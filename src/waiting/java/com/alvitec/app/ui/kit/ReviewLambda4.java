/*
 * Restarts Kit.ReviewRow with the thirteen values stored in its fields each time it is called with
 * a composer. It has a single behaviour and no variant. The field declaration order differs from
 * the call order, so the argument order is fixed only by the invoke body. The int argument is read
 * and discarded; the restart flags come from changed with bit 0 set, and defaults passes through
 * unchanged.
 */
package com.alvitec.app.ui.kit;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ReviewLambda4 implements Function2 {
    public String arg0;
    public String arg1;
    /**
     * An int that is passed tenth, after arg8 and before arg10, whatever the field order above.
     */
    public int arg9;
    public Function0 arg10;
    public int changed;
    public int defaults;
    public Boolean arg2;
    public boolean arg3;
    public Function1 arg4;
    public String arg5;
    public Function2 arg6;
    public Opens arg7;
    public int arg8;

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        String label = this.arg0;
        String detail = this.arg1;
        Boolean checked = this.arg2;
        boolean flag = this.arg3;
        Function1 onToggle = this.arg4;
        String hint = this.arg5;
        Function2 content = this.arg6;
        Opens opens = this.arg7;
        int arg8 = this.arg8;
        int arg9 = this.arg9;
        Function0 arg10 = this.arg10;
        int changedFlags = this.changed;
        int defaultFlags = this.defaults;
        GapComposer $composer = (GapComposer) obj;
        ((Number) obj2).intValue();
        // The positional order here is label, detail, checked, flag, onToggle, hint, content,
        // opens, arg8, arg9, arg10, so reordering fields is safe but reordering this call is not.
        Kit.ReviewRow(label, detail, checked, flag, onToggle, hint, content, opens, arg8, arg9, arg10, $composer, Updater.updateChangedFlags(changedFlags | 1), defaultFlags);
        return Unit.INSTANCE;
    }
}
