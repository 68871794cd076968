/*
 * Stores every argument of one ProcessScreen call so the composition runtime can call invoke to
 * redraw that screen later with the same values. invoke reorders the fields into ProcessScreen's
 * parameter order, casts the composer and ignores its second argument.
 */
package com.alvitec.app.ui.screens;

import androidx.compose.foundation.lazy.LazyListState;
import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.Modifier;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** Recomposes ProcessScreen with the captured arguments. */
public final class ProcessScreenContent implements Function2 {
    public String title;
    public Function0 onBack;
    public ProcessLine line;
    public ApplyUi ui;
    public Function1 onAction;
    public List items;
    public Function1 onSelect;
    public Function0 onClose;
    public Function0 onStop;
    public Function0 onRetry;
    public LazyListState listState;
    public Modifier modifier;
    public int changedFlags;
    public int extraFlags;

    @Override
    public Object invoke(Object composer, Object int_arg) {
        // changedFlags gets its lowest bit set before passing through Updater.updateChangedFlags;
        // extraFlags is passed as captured.
        PressMenuKt.ProcessScreen(title, onBack, onAction, ui, onClose, modifier, line, onStop, onRetry, items, listState, onSelect, (GapComposer) composer, Updater.updateChangedFlags(changedFlags | 1), extraFlags);
        return Unit.INSTANCE;
    }
}
