/*
 * Groups eight untyped callbacks into one object that can be passed around together; onCopy and
 * onFollowUp take one argument, the rest take none.
 */
package com.alvitec.app.ui.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Callbacks for the actions offered on an answer. */
public final class AnswerActions {
    public Function0<Unit> onSearch;
    public Function1<String, Unit> onCopy;
    public Function1<String, Unit> onFollowUp;
    public Function0<Unit> onRetry;
    public Function0<Unit> onStop;
    public Function0<Unit> onClose;
    public Function0<Unit> onSource;
    public Function0<Unit> onConfirm;
}
