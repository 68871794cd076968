/*
 * Restart callback with two behaviours chosen by variant. Variant 0 asks the composer whether to
 * run, then either calls Kit.ReviewCheck with the stored checked state, text and change handler or
 * skips to the end of the group. Any other variant always calls Kit.ChangeLine with the same three
 * values. No changed field is stored; each call passes a fixed flag value.
 */
package com.alvitec.app.ui.kit;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ReviewLambda2 implements Function2 {
    public final int variant;
    public Boolean arg0;
    public String arg1;
    public Function1 arg2;

    public ReviewLambda2(int i) {
        this.variant = i;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.variant) {
            case 0: {
                GapComposer $composer = (GapComposer) obj;
                // Bit 0 goes in as the first argument and the second is true unless the low two
                // bits equal 2, so 2 can skip and 3 runs.
                if ($composer.shouldExecute((((Number) obj2).intValue() & 3) != 2, ((Number) obj2).intValue() & 1)) {
                    // Passes 0 as the flags, so ReviewCheck receives no changed bits from this
                    // caller.
                    Kit.ReviewCheck(0, $composer, this.arg0, this.arg1, this.arg2);
                    return Unit.INSTANCE;
                }
                $composer.skipToGroupEnd();
                return Unit.INSTANCE;
            }
            default: {
                String text = this.arg1;
                Boolean isChecked = this.arg0;
                Function1 onChange = this.arg2;
                GapComposer $composer = (GapComposer) obj;
                ((Number) obj2).intValue();
                // Unlike variant 0 this branch never skips and always passes
                // updateChangedFlags(1).
                Kit.ChangeLine(Updater.updateChangedFlags(1), $composer, isChecked, text, onChange);
                return Unit.INSTANCE;
            }
        }
    }
}
