/*
 * Contract for a recorder that reports whether it is on and records a module's JSON detail with an
 * intended-failure flag; mark defaults to null.
 */
package com.alvitec.core.system;

import com.alvitec.core.relay.QaMark;

import kotlinx.serialization.json.JsonObject;

public interface Timeline {

    boolean getOn();

    void record(String module, JsonObject detail, boolean intendFail);

    default QaMark mark() {
        return null;
    }

    /** A timeline that records nothing. */
    public final class Off implements Timeline {

        /**
         * The shared no-op timeline: getOn is false and record drops everything.
         */
        public static final Off INSTANCE = new Off();

        @Override
        public boolean getOn() {
            return false;
        }

        @Override
        public void record(String module, JsonObject detail, boolean intendFail) {
        }
    }
}
