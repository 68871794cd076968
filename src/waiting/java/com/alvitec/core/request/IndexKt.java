/*
 * Helpers for turning leads into prefixed string keys and for folding text to lowercase with
 * accents stripped, so differently written strings compare equal.
 */
package com.alvitec.core.request;

import java.util.Locale;
import java.util.Map;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public abstract class IndexKt {
    // Accented lowercase letters mapped to their plain ASCII base letter
    public static final Map folds = MapsKt.mapOf(new Pair<>(Character.valueOf((char) 225), 'a'), new Pair<>(Character.valueOf((char) 224), 'a'), new Pair<>(Character.valueOf((char) 226), 'a'), new Pair<>(Character.valueOf((char) 228), 'a'), new Pair<>(Character.valueOf((char) 227), 'a'), new Pair<>(Character.valueOf((char) 229), 'a'), new Pair<>(Character.valueOf((char) 233), 'e'), new Pair<>(Character.valueOf((char) 232), 'e'), new Pair<>(Character.valueOf((char) 234), 'e'), new Pair<>(Character.valueOf((char) 235), 'e'), new Pair<>(Character.valueOf((char) 237), 'i'), new Pair<>(Character.valueOf((char) 236), 'i'), new Pair<>(Character.valueOf((char) 238), 'i'), new Pair<>(Character.valueOf((char) 239), 'i'), new Pair<>(Character.valueOf((char) 243), 'o'), new Pair<>(Character.valueOf((char) 242), 'o'), new Pair<>(Character.valueOf((char) 244), 'o'), new Pair<>(Character.valueOf((char) 246), 'o'), new Pair<>(Character.valueOf((char) 245), 'o'), new Pair<>(Character.valueOf((char) 248), 'o'), new Pair<>(Character.valueOf((char) 250), 'u'), new Pair<>(Character.valueOf((char) 249), 'u'), new Pair<>(Character.valueOf((char) 251), 'u'), new Pair<>(Character.valueOf((char) 252), 'u'), new Pair<>(Character.valueOf((char) 241), 'n'), new Pair<>(Character.valueOf((char) 231), 'c'), new Pair<>(Character.valueOf((char) 253), 'y'), new Pair<>(Character.valueOf((char) 255), 'y'));

    /**
     * Picks the prefix from the concrete Lead subtype, so a Lead$Site whose site is x yields
     * site:x; null or any other subtype throws NoWhenBranchMatchedException. The mark branch uses
     * concat, so a null icon throws NullPointerException where the other branches would write
     * null.
     */
    public static final String _access$encode(Lead lead) {
        if (lead instanceof Lead$Icon) {
            return "icon:" + ((Lead$Icon) lead).name;
        }
        if (lead instanceof Lead$Site) {
            return "site:" + ((Lead$Site) lead).site;
        }
        if (lead instanceof Lead$Mark) {
            return "mark:".concat(((Lead$Mark) lead).icon);
        }
        throw new NoWhenBranchMatchedException();
    }

    /**
     * Lowercases with Locale.ROOT first so lookups see the same lowercase forms whatever the
     * device locale, then replaces each char found in folds and keeps all others, e.g. ABC becomes
     * abc. The loop walks the lowercased string, whose length can differ from the input's, so the
     * builder's initial capacity is only a sizing hint.
     */
    public static final String fold(String str) {
        StringBuilder sb = new StringBuilder(str.length());
        String lowerCase = str.toLowerCase(Locale.ROOT);
        for (int i = 0; i < lowerCase.length(); i++) {
            char c = lowerCase.charAt(i);
            Character ch = (Character) folds.get(c);
            if (ch != null) {
                c = ch;
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
