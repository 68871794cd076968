/*
 * Restarts Kit.ReviewFact with a stored title, a list of strings and the changed flags with bit 0
 * set. The constructor takes a variant, yet both branches make the same call with the same values,
 * so the variant never changes what is shown. The int argument is unboxed but unused.
 */
package com.alvitec.app.ui.kit;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ReviewLambda8 implements Function2 {
    public final int variant;
    /**
     * Declared raw but read as List<String>, so elements of any other type fail only when
     * ReviewFact uses them.
     */
    public List arg0;
    public int changed;
    public String title;

    public ReviewLambda8(int i) {
        this.variant = i;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.variant) {
            case 0: {
                String title = this.title;
                List<String> atoms = this.arg0;
                int changedFlags = this.changed;
                GapComposer $composer = (GapComposer) obj;
                ((Number) obj2).intValue();
                // A changed value of 4 reaches ReviewFact as updateChangedFlags(5).
                Kit.ReviewFact(title, atoms, $composer, Updater.updateChangedFlags(changedFlags | 1));
                return Unit.INSTANCE;
            }
            default: {
                String title = this.title;
                List<String> atoms = this.arg0;
                int changedFlags = this.changed;
                GapComposer $composer = (GapComposer) obj;
                ((Number) obj2).intValue();
                Kit.ReviewFact(title, atoms, $composer, Updater.updateChangedFlags(changedFlags | 1));
                return Unit.INSTANCE;
            }
        }
    }
}
