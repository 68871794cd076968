/*
 * The kinds of reply that answer a task's need.
 */
package com.alvitec.core.agents

/** How a need is answered: free text, one of its options, a code, or a plain "done". */
enum class Reply {
    Free,
    Choice,
    Code,
    Done,
}
