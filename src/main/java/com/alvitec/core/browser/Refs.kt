/*
 * The short refs ("e1", "e2"...) a look hands the agent for a tab's controls, kept per tab so an
 * element keeps its ref from one look to the next and an act can find it again.
 */
package com.alvitec.core.browser

/** The refs given out on one tab. */
class Refs {
    /** The ref of each element seen, so an equal element gets the same ref again. */
    val byElement = HashMap<Target, String>()

    /** The element each ref stands for. */
    val targets = HashMap<String, Target>()

    /** The number the next new ref takes. */
    var next = 1

    /** The element [ref] was given to, or null for a ref this tab never gave. */
    fun target(ref: String): Target? = targets[ref]
}
