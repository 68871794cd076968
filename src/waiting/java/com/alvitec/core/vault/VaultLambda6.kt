/*
 * Produces, for each classId, either a random Cookie rendered as a string or a
 * kotlinx.serialization serializer for a list or map of a single element type. Nothing is stored
 * between calls: each invoke builds a new object, so a caller that needs one shared instance must
 * keep it itself.
 */
package com.alvitec.core.vault

import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.LinkedHashMapSerializer
import kotlinx.serialization.internal.StringSerializer
import okhttp3.Cookie

class VaultLambda6(val classId: Int) : () -> Any? {
    override fun invoke(): Any? = when (classId) {
        // Cases 0 and 13, and any classId outside 0 to 28, all call Cookie.Companion.random()
        // again on every invoke.
        0 -> Cookie.Companion.random().toString()
        1 -> ArrayListSerializer(BwField.serializer(), 0)
        2 -> ArrayListSerializer(BwOldPassword.serializer(), 0)
        3 -> ArrayListSerializer(BwUri.serializer(), 0)
        4 -> ArrayListSerializer(BwPasskey.serializer(), 0)
        // Cases 5 and 6 pass 1 as the second argument, while the other string-list cases (14 to
        // 19, 24 and 26) pass 0.
        5 -> ArrayListSerializer(StringSerializer, 1)
        6 -> ArrayListSerializer(StringSerializer, 1)
        // Cases 7 and 8 build identical map serializers from StringSerializer alone, whereas case
        // 20 uses ItemProposal's serializer instead.
        7 -> LinkedHashMapSerializer(StringSerializer)
        8 -> LinkedHashMapSerializer(StringSerializer)
        9 -> ArrayListSerializer(FillField.serializer(), 0)
        10 -> ArrayListSerializer(FillHandle.serializer(), 0)
        11 -> ArrayListSerializer(FillButton.serializer(), 0)
        12 -> ArrayListSerializer(FillMapping.serializer(), 0)
        13 -> Cookie.Companion.random().toString()
        14 -> ArrayListSerializer(StringSerializer, 0)
        15 -> ArrayListSerializer(StringSerializer, 0)
        16 -> ArrayListSerializer(StringSerializer, 0)
        17 -> ArrayListSerializer(StringSerializer, 0)
        18 -> ArrayListSerializer(StringSerializer, 0)
        19 -> ArrayListSerializer(StringSerializer, 0)
        20 -> LinkedHashMapSerializer(ItemProposal.serializer())
        21 -> ArrayListSerializer(ProposedMerge.serializer(), 0)
        22 -> ArrayListSerializer(VaultOffer.serializer(), 0)
        23 -> ArrayListSerializer(VaultDelete.serializer(), 0)
        24 -> ArrayListSerializer(StringSerializer, 0)
        25 -> ArrayListSerializer(Passkey.serializer(), 0)
        26 -> ArrayListSerializer(StringSerializer, 0)
        27 -> ArrayListSerializer(CustomField.serializer(), 0)
        28 -> ArrayListSerializer(OldPassword.serializer(), 0)
        else -> Cookie.Companion.random().toString()
    }
}
