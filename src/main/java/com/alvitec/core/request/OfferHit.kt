/*
 * A mutable offer entry whose equality, hash and printed form cover every field, so two entries
 * with the same id but different use counts or aliases are unequal.
 */
package com.alvitec.core.request

public class OfferHit() {
    public var id: Long = 0
    public lateinit var title: String
    public var icon: String? = null
    public lateinit var action: Action
    /**
     * Aliases are compared with List equality, element by element in order, so the same aliases in
     * another order make entries unequal; the element type is left open.
     */
    public lateinit var aliases: List<*>
    public var exact: Boolean = false
    public var uses: Int = 0

    /** An entry with every field given, in the order the sheet lists them. */
    public constructor(id: Long, title: String, icon: String?, action: Action, aliases: List<*>, exact: Boolean, uses: Int) : this() {
        this.id = id; this.title = title; this.icon = icon; this.action = action
        this.aliases = aliases; this.exact = exact; this.uses = uses
    }

    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OfferHit) return false
        if (this.id != other.id) return false
        if (this.title != other.title) return false
        if (this.icon != other.icon) return false
        if (this.action != other.action) return false
        if (this.aliases != other.aliases) return false
        if (this.exact != other.exact) return false
        if (this.uses != other.uses) return false
        return true
    }

    public override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + (icon?.hashCode() ?: 0)
        result = 31 * result + action.hashCode()
        result = 31 * result + aliases.hashCode()
        result = 31 * result + exact.hashCode()
        // uses adds its own value, so uses 3 adds 3 after the running total is multiplied by 31.
        result = 31 * result + uses.hashCode()
        return result
    }

    public override fun toString(): String {
        return "OfferHit(id=$id, title=$title, icon=$icon, action=$action, aliases=$aliases," +
            " exact=$exact, uses=$uses)"
    }

}
