/*
 * Immutable value of five readings with value equality: two snapshots are equal only when every
 * flag, the provider state and the browser list all match.
 */
package com.alvitec.app.system;

import com.alvitec.app.vault.provider.ProviderState;

import java.util.List;

/**
 * This phone's current posture in the platform settings the app links to:
 * default browser, password provider, installed browsers, and whether SMS
 * and notification codes can be read.
 */
public final class SystemSettings {
    public final boolean defaultBrowser;
    public final ProviderState passwordProvider;
    /**
     * List equality is order-sensitive, so the same browsers in another order make a different
     * snapshot; it must not be null, as equals and hashCode call it.
     */
    public final List<kotlin.Pair<String, String>> browsers;
    public final boolean smsCodes;
    public final boolean notificationCodes;

    public SystemSettings(boolean defaultBrowser, ProviderState passwordProvider, List browsers, boolean smsCodes, boolean notificationCodes) {
        this.defaultBrowser = defaultBrowser;
        this.passwordProvider = passwordProvider;
        this.browsers = browsers;
        this.smsCodes = smsCodes;
        this.notificationCodes = notificationCodes;
    }


    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SystemSettings)) {
            return false;
        }
        SystemSettings that = (SystemSettings) other;
        // passwordProvider is compared by identity rather than equals, while browsers goes through
        // equals.
        return this.defaultBrowser == that.defaultBrowser
            && this.passwordProvider == that.passwordProvider
            && this.browsers.equals(that.browsers)
            && this.smsCodes == that.smsCodes
            && this.notificationCodes == that.notificationCodes;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order with multiplier 31; Boolean.hashCode gives 1231
        // for true and 1237 for false, so all-false flags still contribute, and passwordProvider
        // must be non-null here.
        return (
                (
                        (
                                (Boolean.hashCode(this.defaultBrowser) * 31 + this.passwordProvider.hashCode()) * 31
                                    + this.browsers.hashCode()
                            )
                            * 31
                        + Boolean.hashCode(this.smsCodes)
                    )
                    * 31
                + Boolean.hashCode(this.notificationCodes)
            );
    }

    @Override
    public final String toString() {
        // Lists every field by name in declaration order.
        return "SystemSettings(defaultBrowser="
            + this.defaultBrowser
            + ", passwordProvider="
            + this.passwordProvider
            + ", browsers="
            + this.browsers
            + ", smsCodes="
            + this.smsCodes
            + ", notificationCodes="
            + this.notificationCodes
            + ")";
    }
}
