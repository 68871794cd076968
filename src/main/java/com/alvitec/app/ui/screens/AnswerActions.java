/*
 * Groups eight untyped callbacks into one object that can be passed around together; onCopy and
 * onFollowUp take one argument, the rest take none.
 */
package com.alvitec.app.ui.screens;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Callbacks for the actions offered on an answer. */
public final class AnswerActions {
    public Function0 onSearch;
    public Function1 onCopy;
    public Function1 onFollowUp;
    public Function0 onRetry;
    public Function0 onStop;
    public Function0 onClose;
    public Function0 onSource;
    public Function0 onConfirm;
}
