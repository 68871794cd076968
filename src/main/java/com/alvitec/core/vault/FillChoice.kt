/*
 * A closed set of fill options, so a when over a choice can be exhaustive.
 */
package com.alvitec.core.vault

/**
 * What a field can be filled with. Each variant is a different kind of item
 * to show and to fetch.
 */
internal sealed interface FillChoice {

    /**
     * The item meta is a var, so it can be replaced without building a new choice.
     */
    data class Account(var item: ItemMeta) : FillChoice

    /** Registering somewhere new — one fresh password. */
    data object StrongPassword : FillChoice

    data class Payment(var item: ItemMeta) : FillChoice

    data class Person(var item: ItemMeta) : FillChoice

    /** A one-time code, from an item or from one just received. */
    data class OneTimeCode(val item: ItemMeta?, val received: ReceivedCode?) : FillChoice
}
