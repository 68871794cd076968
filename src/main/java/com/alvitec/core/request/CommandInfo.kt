/*
 * A serializable pair of required strings, name and does, with equality, hash and printed form
 * over both; calling these before both fields are set throws.
 */
package com.alvitec.core.request

import kotlinx.serialization.Serializable

@Serializable
public class CommandInfo {
    public lateinit var name: String
    public lateinit var does: String

    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CommandInfo) return false
        if (this.name != other.name) return false
        if (this.does != other.does) return false
        return true
    }

    public override fun hashCode(): Int {
        // The hash is 31 times the hash of name plus the hash of does; name "a" and does "b" give
        // 31*97+98 = 3105.
        var result = name.hashCode()
        result = 31 * result + does.hashCode()
        return result
    }

    public override fun toString(): String {
        return "CommandInfo(name=$name, does=$does)"
    }

}
