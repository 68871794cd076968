/*
 * A Function1 that casts its argument to String and stores it in the captured MutableState; both
 * classId branches perform the same write, so the id does not change behaviour.
 */
package com.alvitec.app.ui.screens;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Copy value into state on input change. Called with a String, returns Unit. */
public final class TextInputAction implements Function1 {
    public MutableState state;
    public final int classId;

    public TextInputAction(int i) {
        this.classId = i;
    }

    @Override
    public Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        MutableState setting = this.state;
        // A non-String argument throws ClassCastException here, before anything is written; null
        // passes the cast and is stored.
        String s = (String) obj;
        switch (this.classId) {
            case 0:
                setting.setValue(s);
                return unit;
            default:
                setting.setValue(s);
                return unit;
        }
    }
}
