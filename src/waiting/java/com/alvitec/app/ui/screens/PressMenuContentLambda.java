/*
 * Reuses one Function2 for two composables: the same four fields are cast to NoteLine's argument
 * types when classId is 0 and to SheetStart's otherwise. Whoever creates it must fill first,
 * second and third with the types the chosen branch expects, or invoke throws ClassCastException.
 */
package com.alvitec.app.ui.screens;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/** Recomposes NoteLine (classId 0) or SheetStart (otherwise) with the captured arguments. */
public final class PressMenuContentLambda implements Function2 {
    public Object first;
    public Object second;
    public boolean flag;
    public Object third;
    public int bits;
    public final int classId;

    public PressMenuContentLambda(int i) {
        this.classId = i;
    }

    @Override
    public Object invoke(Object composer, Object int_arg) {
        switch (this.classId) {
            case 0:
                // The int argument is ignored; bits, with its lowest bit set, is passed as the
                // changed flags.
                PressMenuKt.NoteLine((String) this.first, (String) this.second, this.flag, (Function0) this.third, (GapComposer) composer, Updater.updateChangedFlags(this.bits | 1));
                return Unit.INSTANCE;
            default:
                // Here first and third must be Lists and second a SheetLineUi, unlike the strings
                // and Function0 read in case 0.
                PressMenuKt.SheetStart((List) this.first, (SheetLineUi) this.second, (List) this.third, this.flag, (GapComposer) composer, Updater.updateChangedFlags(this.bits | 1));
                return Unit.INSTANCE;
        }
    }
}
