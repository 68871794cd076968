/*
 * A serializable title and site pair with equality, hash and printed form over both fields; it is
 * not a data class, so it has no copy or component functions.
 */
package com.alvitec.core.request

import kotlinx.serialization.Serializable

@Serializable
public class LoginSite {
    public lateinit var title: String
    public lateinit var site: String

    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LoginSite) return false
        if (this.title != other.title) return false
        if (this.site != other.site) return false
        return true
    }

    public override fun hashCode(): Int {
        // Title is multiplied by 31, so swapping title and site changes the hash.
        var result = title.hashCode()
        result = 31 * result + site.hashCode()
        return result
    }

    public override fun toString(): String {
        return "LoginSite(title=$title, site=$site)"
    }

}
