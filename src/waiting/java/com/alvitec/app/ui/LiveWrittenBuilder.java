/*
 * Adapts two composables to Function2, replaying the stored fields as their arguments when called
 * with a composer. Kind 0 renders RenderedPage and every other kind renders AskField. target,
 * onFirst and onSecond are cast per kind, either to Renderer and Function1 or to FocusRequester
 * and Function0. They must therefore match the kind, or the cast fails.
 */
package com.alvitec.app.ui;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.focus.FocusRequester;

import com.alvitec.app.custom.Renderer;
import com.alvitec.app.ui.kit.SheetPartsKt;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class LiveWrittenBuilder implements Function2 {
    public int changed;
    public String label;
    public String text;
    public Function1 onPick;
    public Modifier modifier;
    public Object target;
    public int level;
    public Function onFirst;
    public Function onSecond;
    public final int kind;
    public int extra;

    public LiveWrittenBuilder(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        final GapComposer composer;
        switch (kind) {
            case 0:
                composer = (GapComposer) p1;
                // Here extra feeds the change flags and changed is passed as a plain argument; the
                // default branch swaps these roles.
                LiveFillKt.RenderedPage(
                        (Renderer) target,
                        this.text,
                        this.label,
                        this.level,
                        this.modifier,
                        this.changed,
                        this.onPick,
                        (Function1) this.onFirst,
                        (Function1) this.onSecond,
                        composer,
                        Updater.updateChangedFlags(extra | 1)
                );
                return Unit.INSTANCE;
            default:
                Object focusRequester = target;
                composer = (GapComposer) p1;
                // extra goes through unchanged as AskField's last argument, while changed, with
                // its low bit set, becomes the flags.
                SheetPartsKt.AskField(
                        text,
                        onPick,
                        modifier,
                        label,
                        (FocusRequester) focusRequester,
                        level,
                        (Function0) onFirst,
                        (Function0) onSecond,
                        composer,
                        Updater.updateChangedFlags(changed | 1),
                        extra);
                return Unit.INSTANCE;
        }
    }
}
