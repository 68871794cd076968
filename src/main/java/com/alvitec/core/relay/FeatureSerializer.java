/*
 * Serializes a Feature as one string holding its tag and reads it back through the tag lookup, so
 * the wire form depends only on tags, not on entry names or positions.
 */
package com.alvitec.core.relay;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.SerializationException;
import kotlinx.serialization.descriptors.PrimitiveKind;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.PrimitiveSerialDescriptor;

public final class FeatureSerializer implements KSerializer<Feature> {
    public static final FeatureSerializer INSTANCE = new FeatureSerializer();
    /**
     * Declares a primitive string kind, so formats write a bare string rather than a structured
     * object.
     */
    public static final PrimitiveSerialDescriptor descriptor = new PrimitiveSerialDescriptor("com.alvitec.core.relay.Feature", PrimitiveKind.STRING.INSTANCE);

    @Override // kotlinx.serialization.DeserializationStrategy
    public final Feature deserialize(Decoder decoder) {
        // An unknown tag ends decoding with SerializationException rather than yielding null; if
        // two entries share a tag, the earliest one is always returned.
        String tag = decoder.decodeString();
        Feature feature = Feature$Companion.of(tag);
        if (feature != null) {
            return feature;
        }
        throw new SerializationException("Unknown feature ".concat(tag));
    }

    @Override // kotlinx.serialization.KSerializer, kotlinx.serialization.SerializationStrategy, kotlinx.serialization.DeserializationStrategy
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override // kotlinx.serialization.SerializationStrategy
    public final void serialize(Encoder encoder, Feature value) {
        encoder.encodeString(value.tag);
    }
}
