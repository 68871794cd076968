/*
 * Holds one mutable callback slot, onEnd, which stays null until assigned.
 */
package com.alvitec.app.ui.kit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PrivateUi {

    public Function0<Unit> onEnd;
}
