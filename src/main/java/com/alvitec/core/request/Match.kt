/*
 * Holds every field of one hit as a mutable property so it can be filled in piecemeal; equality,
 * hash and printed form cover all eight fields in declaration order.
 */
package com.alvitec.core.request

/**
 * One hit before it is a [Doc].
 * @param source The tag naming where this hit came from.
 * @param ref The identifier a citation resolves back to.
 * @param title The name of the hit.
 * @param meta When and where it is, or `null`.
 * @param lead The matched passage.
 * @param at Source time, zero where there is none.
 * @param own Whether the hit is marked as the user's own.
 * @param url The address of this hit, or `null` where there is none.
 */
public class Match {
    /**
     * The four lateinit fields must be set before equals, hashCode or toString, which read them
     * and throw otherwise.
     */
    public lateinit var source: String
    public lateinit var ref: String
    public lateinit var title: String
    public var meta: String? = null
    public lateinit var lead: Lead
    /**
     * Zero and false are the defaults, so an unset at or own compares equal to one set to those
     * values.
     */
    public var at: Long = 0
    public var own: Boolean = false
    public var url: String? = null

    public constructor()

    /** A match with every field set, in the order the fields stand. */
    public constructor(source: String, ref: String, title: String, meta: String?, lead: Lead, at: Long, own: Boolean, url: String?) {
        this.source = source
        this.ref = ref
        this.title = title
        this.meta = meta
        this.lead = lead
        this.at = at
        this.own = own
        this.url = url
    }

    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Match) return false
        if (this.source != other.source) return false
        if (this.ref != other.ref) return false
        if (this.title != other.title) return false
        if (this.meta != other.meta) return false
        if (this.lead != other.lead) return false
        if (this.at != other.at) return false
        if (this.own != other.own) return false
        if (this.url != other.url) return false
        return true
    }

    public override fun hashCode(): Int {
        var result = source.hashCode()
        result = 31 * result + ref.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + (meta?.hashCode() ?: 0)
        result = 31 * result + lead.hashCode()
        // Long.hashCode xors the high and low halves, so at = 1L shl 32 hashes to 1, just like at
        // = 1.
        result = 31 * result + at.hashCode()
        // own adds 1231 when true and 1237 when false, as Boolean.hashCode does on the JVM.
        result = 31 * result + own.hashCode()
        result = 31 * result + (url?.hashCode() ?: 0)
        return result
    }

    public override fun toString(): String {
        return "Match(source=$source, ref=$ref, title=$title, meta=$meta, lead=$lead, at=$at," +
            " own=$own, url=$url)"
    }

}
