/*
 * Supplies Act's serializer by reading its cached serializer delegate on every call.
 */
package com.alvitec.core.request;

import kotlinx.serialization.KSerializer;

public final class Act$Companion {
    public final KSerializer serializer() {
        return (KSerializer) Act.$cachedSerializer$delegate.getValue();
    }
}
