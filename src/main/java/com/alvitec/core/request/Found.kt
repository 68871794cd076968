/*
 * A mutable result with required text and an optional value and source; two results are equal only
 * when all three match, and a null field equals only a null field.
 */
package com.alvitec.core.request

public class Found {
    public lateinit var text: String
    public var value: String? = null
    public var source: Source? = null

    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Found) return false
        if (this.text != other.text) return false
        if (this.value != other.value) return false
        if (this.source != other.source) return false
        return true
    }

    public override fun hashCode(): Int {
        var result = text.hashCode()
        // A null value or source adds 0 before the next multiply by 31, so when both are null the
        // hash depends on text alone.
        result = 31 * result + (value?.hashCode() ?: 0)
        result = 31 * result + (source?.hashCode() ?: 0)
        return result
    }

    public override fun toString(): String {
        return "Found(text=$text, value=$value, source=$source)"
    }

}
