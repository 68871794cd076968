/*
 * Groups the state and handlers a page needs for its fill strip, line and picker into one
 * immutable value. Every field is set once by the constructor, and none is checked for null.
 */
package com.alvitec.app.ui;

import com.alvitec.app.ui.kit.FillStripState;
import com.alvitec.app.ui.kit.LineState;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class PageVaultUi {
    public final FillStripState fill;
    public final LineState line;
    public final boolean signIn;
    public final Function0 onLineAction;
    public final Function0 onLine;
    /**
     * onFill and pick are the only handlers that take an argument; the others take none.
     */
    public final Function1 onFill;
    public final Function0 onPicker;
    /**
     * picker is a plain flag passed in alongside onPicker and closePicker.
     */
    public final boolean picker;
    public final Function0 closePicker;
    public final Function1 pick;

    public PageVaultUi(final FillStripState fill, final LineState line, final boolean signIn,
                       final Function0 onLineAction, final Function0 onLine, final Function1 onFill, final Function0 onPicker,
                       final boolean picker, final Function0 closePicker, final Function1 pick) {
        this.fill = fill;
        this.line = line;
        this.signIn = signIn;
        this.onLineAction = onLineAction;
        this.onLine = onLine;
        this.onFill = onFill;
        this.onPicker = onPicker;
        this.picker = picker;
        this.closePicker = closePicker;
        this.pick = pick;
    }
}
