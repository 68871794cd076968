/*
 * Serializes PageRef through the PageRefWire shape: serialize copies url, title and controls into
 * a wire object, truncating the strings, and deserialize decodes a wire object and builds a
 * PageRef from it. The exposed descriptor wraps the wire descriptor, so the schema matches
 * PageRefWire's.
 */
package com.alvitec.core.request;

import java.util.List;

import kotlin.text.StringsKt;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.PrimitiveKind;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.descriptors.WrappedSerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.PrimitivesKt;

public final class PageRefSerializer implements KSerializer {
    public static final PageRefSerializer INSTANCE = new PageRefSerializer();
    public static final WrappedSerialDescriptor descriptor;

    static {
        // Runs once at class load; if any check below throws here, the class fails to initialize
        // and every later use of this serializer fails too.
        SerialDescriptor wire = PageRefWire.Companion.serializer().getDescriptor();
        if (StringsKt.isBlank("PageRef")) {
            throw new IllegalArgumentException("Blank serial names are prohibited");
        }
        if ("PageRef".equals(wire.getSerialName())) {
            throw new IllegalArgumentException("The name of the wrapped descriptor (PageRef) cannot be the same as the name of the original descriptor (" + wire.getSerialName() + ')');
        }
        if (wire.getKind() instanceof PrimitiveKind.INT) {
            PrimitivesKt.checkNameIsNotAPrimitive("PageRef");
        }
        descriptor = new WrappedSerialDescriptor("PageRef", wire);
    }

    @Override // kotlinx.serialization.DeserializationStrategy
    public final Object deserialize(Decoder decoder) {
        PageRefWire wire = (PageRefWire) decoder.decodeSerializableValue((KSerializer) PageRefWire.Companion.serializer());
        // The third constructor argument is always null here, so whatever it holds is not restored
        // after a round trip.
        return new PageRef(wire.url, wire.title, null, wire.controls);
    }

    @Override // kotlinx.serialization.KSerializer, kotlinx.serialization.SerializationStrategy, kotlinx.serialization.DeserializationStrategy
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override // kotlinx.serialization.SerializationStrategy
    public final void serialize(Encoder encoder, Object value) {
        PageRef pageRef = (PageRef) value;
        KSerializer wireSerializer = (KSerializer) PageRefWire.Companion.serializer();
        // take keeps at most the given number of chars: a 5000-char url is written as its first
        // 4000, a 200-char title passes unchanged, and the truncated text is what deserialize
        // later returns.
        String url = StringsKt.take(pageRef.getUrl(), 4000);
        String title = StringsKt.take(pageRef.getTitle(), 1000);
        List controls = pageRef.getControls();
        PageRefWire pageRefWire = new PageRefWire();
        pageRefWire.url = url;
        pageRefWire.title = title;
        pageRefWire.controls = controls;
        encoder.encodeSerializableValue(wireSerializer, pageRefWire);
    }
}
