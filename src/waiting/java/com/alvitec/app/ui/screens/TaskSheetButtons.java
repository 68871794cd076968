/*
 * Draws one of two buttons during composition, chosen by classId, both built from the shared
 * AnswerActions. The Done button's click handler closes the answer through the actions; it is
 * remembered in the composer and rebuilt only when the actions object changes. The Try again
 * button passes onRetry directly. Each branch skips its body when the composer reports that it
 * need not run.
 */
package com.alvitec.app.ui.screens;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.GapComposer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/** Buttons of the task sheet: "Done" (classId 0) or "Try again" (otherwise). */
public final class TaskSheetButtons implements Function2 {
    public AnswerActions actions;
    public final int classId;

    public TaskSheetButtons(int i) {
        this.classId = i;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        Unit unit = Unit.INSTANCE;
        AnswerActions state = this.actions;
        GapComposer composer = (GapComposer) obj;
        int intValue = ((Integer) obj2).intValue();
        switch (this.classId) {
            case 0:
                // For flags 2 the first argument is 0 and the second false; otherwise the low bits
                // ask for the body to run. When it does not run, skipToGroupEnd moves past the
                // group so the composer stays in step.
                if (composer.shouldExecute((intValue & 3) != 2, intValue & 1)) {
                    boolean changed = composer.changed(state);
                    Object rememberedValue = composer.rememberedValue();
                    // The remembered handler is reused unless actions changed or nothing was
                    // stored yet, which keeps it the same object across recompositions.
                    if (changed || rememberedValue == Composer.Companion.getEmpty()) {
                        // Done closes the answer through the actions this handler was built with.
                        Function0 action = () -> state.onClose.invoke();
                        rememberedValue = action;
                        composer.updateRememberedValue(rememberedValue);
                    }
                    PressMenuKt.ActButton("Done", (Function0) rememberedValue, null, "check", false, composer, 3078, 20);
                } else {
                    composer.skipToGroupEnd();
                }
                return unit;
            default:
                if (composer.shouldExecute((intValue & 3) != 2, intValue & 1)) {
                    // onRetry goes straight through with no remembered wrapper, so this button's
                    // handler follows whatever that field holds at composition time.
                    PressMenuKt.ActButton("Try again", state.onRetry, null, "refresh", false, composer, 3078, 20);
                } else {
                    composer.skipToGroupEnd();
                }
                return unit;
        }
    }
}
