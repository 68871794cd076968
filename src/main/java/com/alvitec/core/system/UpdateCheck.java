/*
 * Outcomes of an update check. Current and Unknown are singletons compared by type, while Newer
 * wraps a Release and compares by it.
 */
package com.alvitec.core.system;

public interface UpdateCheck {

    final class Current implements UpdateCheck {

        public static final Current INSTANCE = new Current();

        @Override
        public final boolean equals(Object o) {
            // Any Current equals INSTANCE, so even a second instance matches, and the fixed
            // hashCode stays consistent with that.
            return this == o || o instanceof Current;
        }

        @Override
        public final int hashCode() {
            return -153964638;
        }

        @Override
        public final String toString() {
            return "Current";
        }
    }

    final class Newer implements UpdateCheck {

        public Release release;

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Newer)) {
                return false;
            }
            // Two Newer results are equal exactly when their releases are equal; hashCode
            // delegates to the release to match.
            return release.equals(((Newer) o).release);
        }

        @Override
        public final int hashCode() {
            return release.hashCode();
        }

        @Override
        public final String toString() {
            return "Newer(release=" + release + ")";
        }
    }

    final class Unknown implements UpdateCheck {

        public static final Unknown INSTANCE = new Unknown();

        @Override
        public final boolean equals(Object o) {
            // Like Current: equality by type alone, paired with a fixed hash.
            return this == o || o instanceof Unknown;
        }

        @Override
        public final int hashCode() {
            return -1565745549;
        }

        @Override
        public final String toString() {
            return "Unknown";
        }
    }
}
