/*
 * Action bound to one wish: it removes the wish by id and then dismisses the dialog, so the dialog
 * closes only after drop returns.
 */
package com.alvitec.app.ui;

import com.alvitec.app.Wiring;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Drops the wish, then closes the dialog. */
public final class LiveWishDropAction implements Function0 {
    public Wiring wiring;
    public long wishId;
    public Function0 onDismiss;

    @Override
    public final Object invoke() {
        wiring.wishes.drop(wishId);
        onDismiss.invoke();
        return Unit.INSTANCE;
    }
}
