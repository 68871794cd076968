/*
 * Value describing a failed load: url, reason, and a guessed flag, compared and hashed on all
 * three.
 */
package com.alvitec.core.browser;

public final class LoadFailure {
    public String url;
    public String reason;
    public boolean guessed;

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof LoadFailure) {
                LoadFailure that = (LoadFailure) other;
                // url and reason must be non-null; guessed is compared directly as a primitive.
                return this.url.equals(that.url) && this.reason.equals(that.reason) && this.guessed == that.guessed;
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = this.url.hashCode();
        result = 31 * result + this.reason.hashCode();
        // Boolean.hashCode adds 1231 for true or 1237 for false after the two string hashes.
        result = 31 * result + Boolean.hashCode(this.guessed);
        return result;
    }

    @Override
    public String toString() {
        return "LoadFailure(url=" + this.url + ", reason=" + this.reason + ", guessed=" + this.guessed + ")";
    }
}
