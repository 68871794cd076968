/*
 * One Function0 that runs one of three actions, chosen by classId, on a shared callback and
 * MutableState. Ids 1 and 2 set the state to true or false and pass a Setting to the callback; any
 * other id submits the field's text and empties it.
 */
package com.alvitec.app.ui.screens;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/** Search field actions: submit the trimmed text and clear it, or set a flag and pass a setting on. */
public final class SearchFieldAction implements Function0 {
    public Function1 callback;
    public MutableState input;
    public final int classId;

    public SearchFieldAction(int i) {
        this.classId = i;
    }

    @Override
    public Object invoke() {
        Unit unit = Unit.INSTANCE;
        Function1 state = this.callback;
        // For ids 1 and 2 the state holds a Boolean, for the rest a String; the String cast in the
        // default branch throws if it holds anything else.
        MutableState sig = this.input;
        switch (this.classId) {
            case 1:
                sig.setValue(Boolean.TRUE);
                state.invoke(Setting.Search);
                return unit;
            case 2:
                sig.setValue(Boolean.FALSE);
                state.invoke(Setting.ClearHistory);
                return unit;
            default:
                // Blank text, whether empty or whitespace only, is not submitted but is still
                // cleared below; "  hi " is sent as "hi".
                if (!StringsKt.isBlank((String) sig.getValue())) {
                    state.invoke(StringsKt.trim((String) sig.getValue()).toString());
                }
                sig.setValue("");
                return unit;
        }
    }
}
