/*
 * A serializable record pairing the asked string with the string that came back, with value
 * equality over both fields in that order.
 */
package com.alvitec.core.request

import kotlinx.serialization.Serializable

@Serializable
public class Exchanged {
    /**
     * Neither field has a default, so both must be set before equals, hashCode or toString runs.
     */
    public lateinit var asked: String
    public lateinit var came: String

    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Exchanged) return false
        if (this.asked != other.asked) return false
        if (this.came != other.came) return false
        return true
    }

    public override fun hashCode(): Int {
        var result = asked.hashCode()
        result = 31 * result + came.hashCode()
        return result
    }

    public override fun toString(): String {
        return "Exchanged(asked=$asked, came=$came)"
    }

}
