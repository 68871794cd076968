package com.alvitec.core.vault;

/**
 * Outcome of an authentication request: passed, failed or cancelled.
 */
public sealed interface Auth permits Auth.Passed, Auth.Failed, Auth.Cancelled {
    /**
     * Stateless passed outcome shared through INSTANCE; every instance equals every other and returns
     * the same fixed hash.
     */
    final class Passed implements Auth {
        public static final Passed INSTANCE = new Passed();

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Passed)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return -1098810877;
        }

        @Override
        public String toString() {
            return "Passed";
        }
    }

    /**
     * Failed outcome carrying a message text and a screenLock flag; two failures are equal only when
     * both fields match.
     */
    final class Failed implements Auth {
        public boolean screenLock;
        public String text;

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof Failed) {
                    Failed that = (Failed) other;
                    if (this.text.equals(that.text) && this.screenLock == that.screenLock) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int rc = this.text.hashCode() * 31;
            // 1231 and 1237 are the values Boolean.hashCode gives for true and false, so this matches
            // hashing the flag as a Boolean; a null text throws.
            return rc + (this.screenLock ? 1231 : 1237);
        }

        @Override
        public String toString() {
            String text = this.text;
            boolean screenLock = this.screenLock;
            StringBuilder sb = new StringBuilder();
            sb.append("Failed(text=");
            sb.append(text);
            sb.append(", screenLock=");
            sb.append(screenLock);
            sb.append(")");
            return sb.toString();
        }
    }

    /**
     * Stateless cancelled outcome shared as INSTANCE; any two instances are equal and all return one
     * fixed hash, which keeps hashing consistent with equals.
     */
    final class Cancelled implements Auth {
        public static final Cancelled INSTANCE = new Cancelled();

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Cancelled)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return -1307274530;
        }

        @Override
        public String toString() {
            return "Cancelled";
        }
    }
}
