/*
 * Supplies LookIn's serializer by reading its cached serializer delegate on every call.
 */
package com.alvitec.core.request;

import kotlinx.serialization.KSerializer;

public final class LookIn$Companion {
    public final KSerializer serializer() {
        return (KSerializer) LookIn.$cachedSerializer$delegate.getValue();
    }
}
