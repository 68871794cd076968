/*
 * Orders values for many lists (vault items, ids, semantics nodes, tabs, pairs and usage records),
 * picking the rule by `id` and casting both arguments and `rank` to the types that rule expects,
 * so a mismatched type makes the cast throw. Most branches first ask the comparator held in `rank`
 * and only break its ties themselves, so instances are chained by pointing one's `rank` at
 * another. `rank` must be set before sorting starts.
 */
package com.alvitec.core.vault

import androidx.collection.MutableLongIntMap
import androidx.compose.ui.semantics.SemanticsNode

import com.alvitec.app.vault.provider.BrowserFill
import com.alvitec.core.browser.Browser
import com.alvitec.core.browser.Node
import com.alvitec.core.browser.Tab
import com.alvitec.core.custom.SourceText
import com.alvitec.core.memory.StoredOffer
import com.alvitec.core.modes.PurposeUse
import com.alvitec.core.trails.History

import kotlin.comparisons.compareValues

// One comparator class serving many sort orders: `id` selects the order, and
// `rank` holds what that order needs (a lookup table, the owner of the shown
// tab, or the comparator it breaks ties for).
class InUseComparator(@JvmField val id: Int) : Comparator<Any?> {
    /**
     * Shared mutable input for every call; changing it during a sort changes the order midway.
     */
    @JvmField var rank: Any? = null
    override fun compare(a: Any?, b: Any?): Int = when (id) {
        // Each item ranks by the lowest table value among its in-use web sites, so sites ranked 3
        // and 1 give 1; `min()` throws if none of its sites is in the table.
        0 -> (rank as LinkedHashMap<String, Int>).let { ranks ->
            fun rankOf(m: ItemMeta) =
                Vault.inUse(m).mapNotNull { ranks[it] }.min()
            rankOf(a as ItemMeta).compareTo(rankOf(b as ItemMeta))
        }
        // Numbers are widened to Long and ordered by their table value, lowest first.
        1 -> (rank as MutableLongIntMap).let { ranks ->
            ranks[(a as Number).toLong()]
                .compareTo(ranks[(b as Number).toLong()])
        }
        // Ties go to the layout node with the lower zIndex, and at equal zIndex to the lower
        // placeOrder.
        2 -> (rank as Comparator<Any?>).compare(a, b).let { c ->
            if (c != 0) c
            else (a as SemanticsNode).layoutNode.let { x ->
                b as SemanticsNode
                val y = b.layoutNode
                val xz = x.measurePassDelegate.zIndex
                val yz = y.measurePassDelegate.zIndex
                if (xz == yz) x.placeOrder.compareTo(y.placeOrder) else xz.compareTo(yz)
            }
        }
        // Ties fall back to ascending semantics id.
        3 -> (rank as InUseComparator).compare(a, b).let { c ->
            if (c != 0) c else (a as SemanticsNode).id.compareTo((b as SemanticsNode).id)
        }
        // Ties put the larger `used` first, since b is compared to a: used 5 sorts before used 2.
        4 -> (rank as Comparator<Any?>).compare(a, b).let { c ->
            if (c != 0) c
            else (b as ItemMeta).used.compareTo((a as ItemMeta).used)
        }
        5 -> (rank as Comparator<Any?>).compare(a, b).let { c ->
            if (c != 0) c
            else (b as ItemMeta).used.compareTo((a as ItemMeta).used)
        }
        // Ties compare lowercased names, so "bank" and "Bank" are equal here.
        6 -> (rank as Comparator<Any?>).compare(a, b).let { c ->
            if (c != 0) c
            else (a as BrowserFill).name.lowercase()
                .compareTo((b as BrowserFill).name.lowercase())
        }
        // The shown tab sorts first: if a is shown, false.compareTo(true) gives -1.
        7 -> (rank as Browser).shown.value.let { cur ->
            (cur == b as Tab).compareTo(cur == a as Tab)
        }
        // Ties put the most recent `lastUsed` first.
        8 -> (rank as InUseComparator).compare(a, b).let { c ->
            if (c != 0) c
            else (b as Tab).lastUsed.compareTo((a as Tab).lastUsed)
        }
        // Ties put the shorter node name first.
        9 -> (rank as Comparator<Any?>).compare(a, b).let { c ->
            if (c != 0) c
            else (a as Triple<*, Node, *>).second.name.length
                .compareTo((b as Triple<*, Node, *>).second.name.length)
        }
        // Ties put nodes whose role is "button" first, because false orders before true.
        10 -> (rank as InUseComparator).compare(a, b).let { c ->
            if (c != 0) c
            else ((a as Triple<*, Node, *>).second.role != "button")
                .compareTo((b as Triple<*, Node, *>).second.role != "button")
        }
        // The numbers index into `rank`, and the longer text sorts first; an index outside the
        // list throws.
        11 -> (rank as ArrayList<SourceText>).let { preview ->
            preview[(b as Number).toInt()].text.length
                .compareTo(preview[(a as Number).toInt()].text.length)
        }
        // Ties put the offer with more uses first.
        12 -> (rank as Comparator<Any?>).compare(a, b).let { c ->
            if (c != 0) c
            else ((b as Pair<*, *>).first as StoredOffer).uses
                .compareTo(((a as Pair<*, *>).first as StoredOffer).uses)
        }
        13 -> (rank as Comparator<Any?>).compare(a, b).let { c ->
            if (c != 0) c else (b as PurposeUse).calls.compareTo((a as PurposeUse).calls)
        }
        // compareValues treats null as smallest; comparing b to a reverses this, so larger values
        // come first and nulls come last.
        14 -> (rank as Comparator<Any?>).compare(a, b).let { c ->
            if (c != 0) c else compareValues(
                (b as Pair<*, Comparable<*>>).second,
                (a as Pair<*, Comparable<*>>).second,
            )
        }
        15 -> (rank as History).browser.shown.value.let { cur ->
            (cur == b as Tab).compareTo(cur == a as Tab)
        }
        16 -> (rank as InUseComparator).compare(a, b).let { c ->
            if (c != 0) c
            else (b as Tab).lastUsed.compareTo((a as Tab).lastUsed)
        }
        17 -> (rank as ReviewsOfComparator).compare(a, b).let { c ->
            if (c != 0) c
            else ((b as Pair<*, *>).first as ItemMeta).used
                .compareTo(((a as Pair<*, *>).first as ItemMeta).used)
        }
        18 -> (rank as Comparator<Any?>).compare(a, b).let { c ->
            if (c != 0) c else (b as ItemMeta).used.compareTo((a as ItemMeta).used)
        }
        // Items with at least one site in the verified set sort before items with none.
        19 -> (rank as Set<String>).let { verified ->
            (b as ItemMeta).verifiedSites.any(verified::contains)
                .compareTo((a as ItemMeta).verifiedSites.any(verified::contains))
        }
        else -> (rank as InUseComparator).compare(a, b).let { c ->
            if (c != 0) c else (b as ItemMeta).used.compareTo((a as ItemMeta).used)
        }
    }
}
