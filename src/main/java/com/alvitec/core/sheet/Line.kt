/*
 * Row kinds for the sheet, each building its key from its own fields or a fixed word.
 */
package com.alvitec.core.sheet

import com.alvitec.core.request.Match
import com.alvitec.core.request.OfferHit

/** One row of the sheet's list; [key] identifies the row. */
sealed interface Line {
    val key: String

    data class Thing(var match: Match) : Line {
        /**
         * Source and ref are joined by a colon, so source "a" with ref "1" gives "a:1".
         */
        override val key get() = "${match.source}:${match.ref}"
    }

    data class OnPage(var word: String, var count: Int) : Line {
        /**
         * Fixed key, so OnPage rows share one key whatever their word or count.
         */
        override val key get() = "onpage"
    }

    data class Address(var url: String, var shown: String) : Line {
        override val key get() = "address:$url"
    }

    data class Search(var provider: String, var site: String?) : Line {
        /**
         * Search, Ask and Feedback also use fixed keys that ignore their fields.
         */
        override val key get() = "search"
    }

    data class Ask(var off: String?) : Line {
        override val key get() = "ask"
    }

    data class Feedback(var words: String) : Line {
        override val key get() = "feedback"
    }

    data class Shortcut(var offer: OfferHit) : Line {
        /**
         * The id comes first and the colon last, so id "7" gives "7shortcut:".
         */
        override val key get() = "${offer.id}shortcut:"
    }

    data class Visited(val at: Long, val url: String, val title: String, val site: String) : Line {
        /**
         * Keyed by url alone, so two visits to one url share a key despite different times.
         */
        override val key get() = "visit:$url"
    }

    data class Written(val id: String, val title: String, val from: String) : Line {
        override val key get() = "written:$id"
    }

    data class Open(val tab: String, val title: String, val site: String, val url: String?) : Line {
        override val key get() = "open:$tab"
    }
}
