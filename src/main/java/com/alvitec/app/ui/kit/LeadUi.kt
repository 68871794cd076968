package com.alvitec.app.ui.kit

/** What occupies the leading box of a top bar. */
sealed interface LeadUi {
    /** A named icon. */
    data class Icon(val name: String, val acts: Boolean = false) : LeadUi

    /** The [icon] mark; [working] while busy. */
    data class Mark(val icon: String = "key", val working: Boolean, val dim: Boolean = false) : LeadUi

    /** A site. */
    data class Site(val site: String) : LeadUi
}
