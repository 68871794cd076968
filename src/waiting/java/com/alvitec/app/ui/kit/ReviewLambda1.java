/*
 * Rebuilds one of three composables from values stored in its fields whenever the runtime calls it
 * back with a composer and an int. The variant chosen at construction fixes the target: 0 calls
 * Kit.ReviewChoice, 1 calls ScrimKt.IconButton, and every other value calls TooltipKt.TooltipBox.
 * Each branch casts the untyped slots to the types its target expects, so a slot holding the wrong
 * type fails with ClassCastException. Only the changed flags are adjusted before the call; the
 * defaults mask passes through unchanged.
 */
package com.alvitec.app.ui.kit;

import androidx.compose.material3.IconButtonColors;
import androidx.compose.material3.ScrimKt;
import androidx.compose.material3.TooltipKt;
import androidx.compose.material3.TooltipStateImpl;
import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;
import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Shape;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.window.PopupPositionProvider;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

// Recompose callback; variant picks ReviewChoice, IconButton or TooltipBox.
public final class ReviewLambda1 implements Function2 {
    /**
     * Fixed at construction; values other than 0 and 1 fall through to the TooltipBox branch.
     */
    public final int variant;
    /**
     * Slot meanings depend on variant: arg0 is the label for 0, the modifier for 1 and the
     * position provider otherwise, and the other slots shift the same way.
     */
    public Object arg0;
    public Object arg1;
    public boolean flag;
    public Object arg3;
    public Object arg4;
    public Function2 arg5;
    /**
     * Bit flags forwarded on every call after bit 0 is set, so a stored 6 reaches the callee as
     * updateChangedFlags(7).
     */
    public int changed;
    public int defaults;

    public ReviewLambda1(int i) {
        this.variant = i;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.variant) {
            case 0: {
                GapComposer $composer = (GapComposer) obj;
                ((Number) obj2).intValue();
                String label = (String) this.arg0;
                String description = (String) this.arg1;
                boolean selected = this.flag;
                Object onClick = this.arg3;
                Object style = this.arg4;
                Object content = this.arg5;
                int changedFlags = this.changed;
                int defaultFlags = this.defaults;
                // onClick, style and content are kept untyped and cast here, so their runtime
                // types must be a Function0, a TextStyle and a Function2.
                Kit.ReviewChoice(label, description, selected, (Function0<Unit>) onClick, (TextStyle) style, (Function2) content, $composer, Updater.updateChangedFlags(changedFlags | 1), defaultFlags);
                return Unit.INSTANCE;
            }
            case 1: {
                Function0<Unit> onClick = (Function0<Unit>) this.arg3;
                Modifier modifier = (Modifier) this.arg0;
                boolean enabled = this.flag;
                IconButtonColors colors = (IconButtonColors) this.arg1;
                Shape shape = (Shape) this.arg4;
                ComposableLambdaImpl content = (ComposableLambdaImpl) this.arg5;
                int changedFlags = this.changed;
                int defaultFlags = this.defaults;
                GapComposer $composer = (GapComposer) obj;
                ((Number) obj2).intValue();
                // The second Function0 cast is repeated on arg3 here, so arg3 must hold a
                // Function0 for this variant.
                ScrimKt.IconButton(onClick, modifier, enabled, colors, shape, content, $composer, Updater.updateChangedFlags(changedFlags | 1), defaultFlags);
                return Unit.INSTANCE;
            }
            default: {
                PopupPositionProvider positionProvider = (PopupPositionProvider) this.arg0;
                ComposableLambdaImpl tooltip = (ComposableLambdaImpl) this.arg1;
                TooltipStateImpl state = (TooltipStateImpl) this.arg3;
                Modifier modifier = (Modifier) this.arg4;
                boolean focusable = this.flag;
                Function2 content = (Function2) this.arg5;
                int changedFlags = this.changed;
                int defaultFlags = this.defaults;
                GapComposer $composer = (GapComposer) obj;
                ((Number) obj2).intValue();
                // arg5 is cast to a plain Function2 here but to ComposableLambdaImpl in the
                // IconButton branch.
                TooltipKt.TooltipBox(positionProvider, tooltip, state, modifier, focusable, content, $composer, Updater.updateChangedFlags(changedFlags | 1), defaultFlags);
                return Unit.INSTANCE;
            }
        }
    }
}
