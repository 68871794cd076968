/*
 * Looks up a Feature by its tag and exposes its custom string serializer.
 */
package com.alvitec.core.relay;

import java.util.Iterator;

import kotlinx.serialization.KSerializer;

public final class Feature$Companion {
    /**
     * Scans entries in declaration order and returns the first whose tag equals the argument
     * exactly, or null when none match, including for a null tag.
     */
    public static Feature of(String tag) {
        Object next;
        Iterator it = Feature.$ENTRIES.iterator();
        while (true) {
            if (!it.hasNext()) {
                next = null;
                break;
            }
            next = it.next();
            if (((Feature) next).tag.equals(tag)) {
                break;
            }
        }
        return (Feature) next;
    }

    public final KSerializer serializer() {
        return FeatureSerializer.INSTANCE;
    }
}
