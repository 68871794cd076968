/*
 * Function0 that produces one of thirty values chosen by kind: serializers for the Ask enum and
 * for lists of strings and model types, random strings, and fixed constants. Each call to invoke
 * builds a new object for the serializer and random-string kinds, so callers that want one shared
 * value must cache the result themselves.
 */
package com.alvitec.core.browser;

import com.alvitec.core.agents.Call;
import com.alvitec.core.agents.Conversation;
import com.alvitec.core.custom.PictureRef;
import com.alvitec.core.custom.SourceLink;
import com.alvitec.core.custom.SourceText;
import com.alvitec.core.memory.MemoryRef;
import com.alvitec.core.memory.OfferRef;
import com.alvitec.core.memory.RequestRef;
import com.alvitec.core.relay.ToolResult;

import java.lang.annotation.Annotation;

import kotlin.Unit;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import kotlinx.serialization.internal.ArrayListSerializer;
import kotlinx.serialization.internal.EnumsKt;
import kotlinx.serialization.internal.ObjectSerializer;
import kotlinx.serialization.internal.StringSerializer;

import okhttp3.Cookie$Companion;

public final class Ask$Factory implements Function0 {
    /**
     * Set at construction, this picks the switch case; any value not matched from 0 to 28 falls to
     * the default.
     */
    final int kind;

    public Ask$Factory(int i) {
        this.kind = i;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 0:
                // Serial names pair with Ask.values() by index, so the first constant is written
                // as login; reordering the enum without reordering this array would mismatch the
                // names.
                return EnumsKt.createAnnotatedEnumSerializer("com.alvitec.core.browser.Ask", Ask.values(), new String[]{"login", "new_password", "payment", "personal"}, new Annotation[][]{null, null, null, null});
            case 1:
                // Several kinds (1, 4, 9, 10, 13, 16, 17, 19, 21, 23, 24) return an equal
                // list-of-strings serializer, each as a separate instance.
                return new ArrayListSerializer(StringSerializer.INSTANCE, 0);
            case 2:
                Conversation.Companion companion = Conversation.Companion;
                return new ArrayListSerializer(Call.$serializer.INSTANCE, 0);
            case 3:
                Conversation.Companion companion2 = Conversation.Companion;
                return new ArrayListSerializer(ToolResult.$serializer.INSTANCE, 0);
            case 4:
                return new ArrayListSerializer(StringSerializer.INSTANCE, 0);
            case 5:
                // Kinds 5, 11 and 12 each return the string form of Cookie$Companion.random(), so
                // every invocation gives a new value.
                String uuid = Cookie$Companion.random().toString();
                return uuid;
            case 6:
                // Kinds 6, 7 and 8 return shared constants: Boolean.TRUE, Unit and the empty list.
                return Boolean.TRUE;
            case 7:
                return Unit.INSTANCE;
            case 8:
                return EmptyList.INSTANCE;
            case 9:
                return new ArrayListSerializer(StringSerializer.INSTANCE, 0);
            case 10:
                return new ArrayListSerializer(StringSerializer.INSTANCE, 0);
            case 11:
                String uuid2 = Cookie$Companion.random().toString();
                return uuid2;
            case 12:
                String uuid3 = Cookie$Companion.random().toString();
                return uuid3;
            case 13:
                return new ArrayListSerializer(StringSerializer.INSTANCE, 0);
            case 14:
                return new ArrayListSerializer(Node.$serializer.INSTANCE, 0);
            case 15:
                return new ObjectSerializer("back", Step$Back.INSTANCE, new Annotation[]{new Step$Tap$$serializer$annotationImpl$kotlinx_serialization_json_JsonClassDiscriminator$0()});
            case 16:
                return new ArrayListSerializer(StringSerializer.INSTANCE, 0);
            case 17:
                return new ArrayListSerializer(StringSerializer.INSTANCE, 0);
            case 18:
                return new ArrayListSerializer(SourceLink.$serializer.INSTANCE, 0);
            case 19:
                return new ArrayListSerializer(StringSerializer.INSTANCE, 0);
            case 20:
                return new ArrayListSerializer(SourceText.$serializer.INSTANCE, 0);
            case 21:
                return new ArrayListSerializer(StringSerializer.INSTANCE, 0);
            case 22:
                return new ArrayListSerializer(SourceLink.$serializer.INSTANCE, 0);
            case 23:
                return new ArrayListSerializer(StringSerializer.INSTANCE, 0);
            case 24:
                return new ArrayListSerializer(StringSerializer.INSTANCE, 0);
            case 25:
                return new ArrayListSerializer(PictureRef.$serializer.INSTANCE, 0);
            case 26:
                String uuid4 = Cookie$Companion.random().toString();
                // Like kind 5, except that the random string passes through StringsKt.take with
                // 12.
                return StringsKt.take(uuid4, 12);
            case 27:
                return new ArrayListSerializer(MemoryRef.$serializer.INSTANCE, 0);
            case 28:
                return new ArrayListSerializer(OfferRef.$serializer.INSTANCE, 0);
            // Any kind past 28, including 29, and any negative kind yields the RequestRef list
            // serializer.
            default:
                return new ArrayListSerializer(RequestRef.$serializer.INSTANCE, 0);
        }
    }
}
