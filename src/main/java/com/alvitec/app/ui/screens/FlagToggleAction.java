/*
 * One Function0 with 28 behaviours, chosen by classId, each writing one fixed value into the
 * captured MutableState. Most ids write Boolean.TRUE or Boolean.FALSE, ids 9, 15 and 16 write
 * null, and id 23 writes an empty TextFieldValue, so the value type depends on the id. Since
 * setValue takes Object and nothing is checked here, each id must be paired with a state whose
 * type accepts what that id writes.
 */
package com.alvitec.app.ui.screens;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Sets the captured state to a fixed value chosen by classId. */
public final class FlagToggleAction implements Function0 {
    /**
     * Must be set before invoke runs; it is read once per call and never replaced here.
     */
    public MutableState state;
    /**
     * Fixed at construction, so a given instance always performs the same write.
     */
    public final int classId;

    public FlagToggleAction(int i) {
        this.classId = i;
    }

    @Override
    public Object invoke() {
        Unit unit = Unit.INSTANCE;
        MutableState setting = this.state;
        switch (this.classId) {
            // Ids 0, 1, 3, 5, 10, 12, 14, 21, 24 and 26 write true, the same as the default
            // branch.
            case 0:
                setting.setValue(Boolean.TRUE);
                return unit;
            case 1:
                setting.setValue(Boolean.TRUE);
                return unit;
            case 2:
                // Ids 2, 4, 6, 7, 8, 11, 13, 17 to 20, 22 and 25 write false.
                setting.setValue(Boolean.FALSE);
                return unit;
            case 3:
                setting.setValue(Boolean.TRUE);
                return unit;
            case 4:
                setting.setValue(Boolean.FALSE);
                return unit;
            case 5:
                setting.setValue(Boolean.TRUE);
                return unit;
            case 6:
                setting.setValue(Boolean.FALSE);
                return unit;
            case 7:
                setting.setValue(Boolean.FALSE);
                return unit;
            case 8:
                setting.setValue(Boolean.FALSE);
                return unit;
            case 9:
                // Ids 9, 15 and 16 clear the state to null, so the state they are given must
                // accept null.
                setting.setValue((Object) null);
                return unit;
            case 10:
                setting.setValue(Boolean.TRUE);
                return unit;
            case 11:
                setting.setValue(Boolean.FALSE);
                return unit;
            case 12:
                setting.setValue(Boolean.TRUE);
                return unit;
            case 13:
                setting.setValue(Boolean.FALSE);
                return unit;
            case 14:
                setting.setValue(Boolean.TRUE);
                return unit;
            case 15:
                setting.setValue((Object) null);
                return unit;
            case 16:
                setting.setValue((Object) null);
                return unit;
            case 17:
                setting.setValue(Boolean.FALSE);
                return unit;
            case 18:
                setting.setValue(Boolean.FALSE);
                return unit;
            case 19:
                setting.setValue(Boolean.FALSE);
                return unit;
            case 20:
                setting.setValue(Boolean.FALSE);
                return unit;
            case 21:
                setting.setValue(Boolean.TRUE);
                return unit;
            case 22:
                setting.setValue(Boolean.FALSE);
                return unit;
            case 23:
                // The only id that stores a value that is neither a Boolean nor null: a new
                // TextFieldValue with empty text on every call.
                setting.setValue(FieldValues.emptyFieldValue());
                return unit;
            case 24:
                setting.setValue(Boolean.TRUE);
                return unit;
            case 25:
                setting.setValue(Boolean.FALSE);
                return unit;
            case 26:
                setting.setValue(Boolean.TRUE);
                return unit;
            default:
                // Any id above 26, or any negative id, lands here and writes true.
                setting.setValue(Boolean.TRUE);
                return unit;
        }
    }
}
