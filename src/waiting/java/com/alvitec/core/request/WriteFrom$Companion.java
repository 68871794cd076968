/*
 * Supplies WriteFrom's serializer by reading its cached serializer delegate on every call.
 */
package com.alvitec.core.request;

import kotlinx.serialization.KSerializer;

public final class WriteFrom$Companion {
    public final KSerializer serializer() {
        return (KSerializer) WriteFrom.$cachedSerializer$delegate.getValue();
    }
}
