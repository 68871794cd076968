/*
 * Compose content lambda that renders the wish dialog for the wish in wishId and passes the wiring
 * and the dismiss callback on; both variant branches make the same call, so variant has no effect
 * on the output.
 */
package com.alvitec.app.ui;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;

import com.alvitec.app.Wiring;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Composes the wish dialog for one wish.
 */
public final class LiveWishDialogContent implements Function2 {
    public Wiring wiring;
    public long wishId;
    public Function0 onDismiss;
    public final int variant;

    public LiveWishDialogContent(int variant) {
        this.variant = variant;
    }

    @Override
    public final Object invoke(Object composerArg, Object changed) {
        Unit unit = Unit.INSTANCE;
        switch (variant) {
            case 0: {
                GapComposer composer = (GapComposer) composerArg;
                // The changed argument is ignored, and a fixed flag value is passed through
                // updateChangedFlags instead.
                LiveFillKt.WishDialog(wiring, wishId, onDismiss, composer, Updater.updateChangedFlags(393));
                return unit;
            }
            default: {
                GapComposer composer = (GapComposer) composerArg;
                LiveFillKt.WishDialog(wiring, wishId, onDismiss, composer, Updater.updateChangedFlags(393));
                return unit;
            }
        }
    }
}
