/*
 * Where a quick-launch offer came from.
 */
package com.alvitec.core.memory

/** The source of an offer: the model's memory pass, the local pass, or an import. */
enum class Origin {
    Model,
    Local,
    Import,
}
