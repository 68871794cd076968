/*
 * Adapts a composable call to Function2 so it can be invoked with a composer and change flags.
 * Both variants render LiveWritten from the wiring and key fields, so those fields must be set
 * before invoke.
 */
package com.alvitec.app.ui;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.Modifier$Companion;

import com.alvitec.app.Wiring;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class LiveWrittenComposable implements Function2 {
    public Wiring wiring;
    public String key;
    public final int kind;

    public LiveWrittenComposable(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (kind) {
            case 0: {
                // Variant 0 ignores p2 and always passes the Modifier companion with flags derived
                // from a fixed 9.
                GapComposer p1C = (GapComposer) p1;
                String var4 = key;
                Wiring var0 = wiring;
                LiveFillKt.LiveWritten(
                        var0,
                        var4,
                        Modifier$Companion.$$INSTANCE,
                        p1C,
                        Updater.updateChangedFlags(9)
                );
                return Unit.INSTANCE;
            }
            default: {
                GapComposer composer = (GapComposer) p1;
                int changed = (Integer) p2;
                // The low bit of changed is the first argument. The second argument is false only
                // when the two low bits equal 2: changed 2 gives false, while 3 or 0 give true.
                // When the composer declines, the group is skipped instead of rendered.
                if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
                    LiveFillKt.LiveWritten(
                            this.wiring,
                            this.key,
                            null,
                            composer,
                            8
                    );
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;

            }
        }
    }
}
