/*
 * Keeps the title, modifier, flag and two flag ints of one BodyBlock call so that invoke can rerun
 * it with the composer it is given.
 */
package com.alvitec.app.ui.screens;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Recomposes BodyBlock with the captured arguments. */
public final class BodyBlockContent implements Function2 {
    public String title;
    public Modifier modifier;
    public boolean flag;
    public int changedFlags;
    public int extraFlags;

    @Override
    public Object invoke(Object composer, Object int_arg) {
        // Only changedFlags gets its lowest bit set; extraFlags goes through as captured, and
        // invoke's second argument is unused.
        PressMenuKt.BodyBlock(this.title, this.modifier, this.flag, (GapComposer) composer, Updater.updateChangedFlags(this.changedFlags | 1), this.extraFlags);
        return Unit.INSTANCE;
    }
}
