/*
 * Holds one mutable callback slot, onEnd, which stays null until assigned.
 */
package com.alvitec.app.ui.kit;

import com.alvitec.app.Wiring$$ExternalSyntheticLambda0;

public final class PrivateUi {

    public Wiring$$ExternalSyntheticLambda0 onEnd;
}
