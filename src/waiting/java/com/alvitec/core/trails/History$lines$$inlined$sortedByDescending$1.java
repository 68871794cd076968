/*
 * Compares lines by their at times with the arguments swapped, so larger times come first and
 * equal times compare as zero.
 */
package com.alvitec.core.trails;

import java.util.Comparator;

/** Orders history lines newest first. */
public final class History$lines$$inlined$sortedByDescending$1 implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        Long secondAt = Long.valueOf(((HistoryLine) second).getAt());
        Long firstAt = Long.valueOf(((HistoryLine) first).getAt());
        return ((Comparable) secondAt).compareTo(firstAt);
    }
}
