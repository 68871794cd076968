/*
 * Searches vault item metadata for a free-text query by giving each item a rank from 0 to 4,
 * dropping rank 0, ordering the rest with a rank comparator and returning only the items.
 * KIND_WORDS maps singular and plural kind words to a Kind, so a query that is exactly such a word
 * matches every item of that kind.
 */
package com.alvitec.core.vault;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public abstract class ChoicesKt {
    /** Words a query may use to ask for every item of a kind, singular and plural. */
    public static final Map KIND_WORDS = MapsKt.mapOf(new Pair[]{new Pair("login", Kind.Login), new Pair("logins", Kind.Login), new Pair("identity", Kind.Identity), new Pair("identities", Kind.Identity), new Pair("card", Kind.Card), new Pair("cards", Kind.Card), new Pair("note", Kind.Note), new Pair("notes", Kind.Note)});

    /**
     * Items matching the query, best first: a kind word or title prefix,
     * then the title, then a site or the user name, then tags, group,
     * service and hint. An empty query lists every item.
     */
    public static final List<ItemMeta> search(Vault vault, String query) {
        List ranked;
        List<ItemMeta> all;
        vault.getClass();
        query.getClass();
        // Trims and lowercases with Locale.ROOT, so "  Cards " becomes "cards" and a
        // whitespace-only query counts as empty.
        String q = StringsKt.trim(query).toString().toLowerCase(Locale.ROOT);
        q.getClass();
        all = vault.items();
        if (q.length() == 0) {
            // Empty query: no ranking or filtering; every item is returned through a fixed
            // comparator.
            return CollectionsKt.sortedWith(all, new ReviewsOfComparator(3));
        }

        // Null unless the whole query is one of the KIND_WORDS keys; "car" finds no kind here but
        // can still match titles below.
        Kind kind = (Kind) KIND_WORDS.get(q);
        ArrayList paired = new ArrayList(CollectionsKt.collectionSizeOrDefault(all, 10));
        Iterator it = all.iterator();
        while (it.hasNext()) {
            ItemMeta meta = (ItemMeta) it.next();
            String lowerCase = meta.getTitle().toLowerCase(Locale.ROOT);
            lowerCase.getClass();
            int rank;
            // Tests run from strongest to weakest and the first hit sets the rank, so for query
            // "gi" a title starting with "gi" scores 4 even if a tag also matches.
            if (meta.getKind() == kind || StringsKt.startsWith(lowerCase, q, false)) {
                rank = 4;
            } else if (StringsKt.contains(lowerCase, q, false)) {
                rank = 3;
            } else {
                boolean onSite = false;
                for (Object site : meta.getSites()) {
                    if (StringsKt.contains(((ItemSite) site).getSite().toLowerCase(Locale.ROOT), q, false)) {
                        onSite = true;
                        break;
                    }
                }
                if (onSite || StringsKt.contains(meta.getUsername().toLowerCase(Locale.ROOT), q, false)) {
                    rank = 2;
                } else {
                    rank = 0;
                    // filterNotNull drops a missing group, service or hint, so only present values
                    // join the tags for the weakest test.
                    List extras = CollectionsKt.plus(meta.getTags(), ArraysKt.filterNotNull(new String[]{meta.getGroup(), meta.getService(), meta.getHint()}));
                    for (Object extra : extras) {
                        if (StringsKt.contains(((String) extra).toLowerCase(Locale.ROOT), q, false)) {
                            rank = 1;
                            break;
                        }
                    }
                }
            }
            paired.add(new Pair<ItemMeta, Integer>(meta, rank));
        }
        ArrayList filtered = new ArrayList();
        for (Object entry : paired) {
            Pair matchRank = (Pair) entry;
            // Rank 0 means no test matched, so such items are left out of the result.
            if (((Number) matchRank.getSecond()).intValue() > 0) {
                filtered.add(matchRank);
            }
        }
        ranked = filtered;

        ReviewsOfComparator rankOrder = new ReviewsOfComparator(2);
        InUseComparator byRank = new InUseComparator(17);
        byRank.rank = rankOrder;
        ranked = CollectionsKt.sortedWith(ranked, byRank);
        ArrayList<ItemMeta> result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(ranked, 10));
        Iterator iterator = ranked.iterator();
        while (iterator.hasNext()) {
            // Pairs are unwrapped back to ItemMeta in sorted order, discarding the ranks.
            result.add((ItemMeta) ((Pair) iterator.next()).getFirst());
        }
        return result;
    }
}
