/*
 * Returns Ask's serializer by reading its cached delegate and casting it to KSerializer.
 */
package com.alvitec.core.browser;

import kotlinx.serialization.KSerializer;

public final class Ask$Companion {
    public final KSerializer serializer() {
        return (KSerializer)Ask.$cachedSerializer$delegate.getValue();
    }
}
