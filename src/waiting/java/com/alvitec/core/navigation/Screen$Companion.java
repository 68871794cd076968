/*
 * Supplies Screen's serializer by reading its cached serializer delegate on every call.
 */
package com.alvitec.core.navigation;

import kotlinx.serialization.KSerializer;

public final class Screen$Companion {
    public final KSerializer serializer() {
        return (KSerializer) Screen.$cachedSerializer$delegate.getValue();
    }
}
