/*
 * Stateless Function1 mapping a Slot to its name lowercased under Locale.ROOT, so the result does
 * not depend on the default locale.
 */
package com.alvitec.core.vault;

import java.util.Locale;

import kotlin.jvm.functions.Function1;

public final class FillerKt$qaFill$1$2 implements Function1 {
    public static final FillerKt$qaFill$1$2 INSTANCE = new FillerKt$qaFill$1$2();

    @Override
    public final Object invoke(Object o) {
        Slot it = (Slot) o;
        it.getClass();
        String lowerCase = it.name().toLowerCase(Locale.ROOT);
        lowerCase.getClass();
        return lowerCase;
    }
}
