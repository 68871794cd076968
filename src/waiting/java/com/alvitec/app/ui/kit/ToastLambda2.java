/*
 * Draws the label text for a toast action button, chosen by variant: 0 shows "Never show again"
 * and any other value shows "Disable audio commands". The runtime passes three arguments: the
 * first is ignored, the second is the composer and the third holds the changed flags. Each branch
 * asks the composer whether to draw; if not, it skips to the end of the group. When it draws, the
 * text uses the inversePrimary color from the stored colorScheme and the labelLarge style of the
 * current MaterialTheme, so colorScheme must be set before the first call.
 */
package com.alvitec.app.ui.kit;

import androidx.compose.material3.ColorScheme;
import androidx.compose.material3.MaterialTheme$Values;
import androidx.compose.material3.MaterialThemeKt;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.GapComposer;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public final class ToastLambda2 implements Function3 {
    public final int variant;
    /**
     * Read on every drawing call; a null value throws when inversePrimary is read.
     */
    public ColorScheme colorScheme;

    public ToastLambda2(int i) {
        this.variant = i;
    }

    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        switch (this.variant) {
            case 0: {
                GapComposer $composer = (GapComposer) obj2;
                int changedFlags = ((Number) obj3).intValue();
                // The second argument is true unless bits 0 and 4 equal exactly 16, so a flag
                // value of 16 may skip while 17 always draws.
                if ($composer.shouldExecute((changedFlags & 17) != 16, changedFlags & 1)) {
                    // The theme is read through composer.consume at each call, so a theme change
                    // above this point shows up the next time it runs.
                    TextKt.Text_Nvy7gAk("Never show again", null, this.colorScheme.inversePrimary, 0L, 0L, null, 0L, 0, false, 1, 0, ((MaterialTheme$Values) $composer.consume(MaterialThemeKt._localMaterialTheme)).typography.labelLarge, $composer, 6, 24576, 114682);
                    return Unit.INSTANCE;
                }
                $composer.skipToGroupEnd();
                return Unit.INSTANCE;
            }
            default: {
                GapComposer $composer = (GapComposer) obj2;
                int changedFlags = ((Number) obj3).intValue();
                // Uses the same skip test as variant 0, so both labels recompose under the same
                // flag values.
                if ($composer.shouldExecute((changedFlags & 17) != 16, changedFlags & 1)) {
                    TextKt.Text_Nvy7gAk("Disable audio commands", null, this.colorScheme.inversePrimary, 0L, 0L, null, 0L, 0, false, 1, 0, ((MaterialTheme$Values) $composer.consume(MaterialThemeKt._localMaterialTheme)).typography.labelLarge, $composer, 6, 24576, 114682);
                    return Unit.INSTANCE;
                }
                $composer.skipToGroupEnd();
                return Unit.INSTANCE;
            }
        }
    }
}
