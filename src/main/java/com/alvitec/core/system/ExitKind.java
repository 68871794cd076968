/*
 * The ways this app's process ended that the phone keeps a record of and the QA timeline takes in,
 * each with the event kind it is recorded under.
 */
package com.alvitec.core.system;

import android.app.ApplicationExitInfo;

/** How an earlier process ended; [tag] is its QA timeline kind. */
public enum ExitKind {
    CRASH("crash"),
    ANR("anr"),
    NATIVE_CRASH("native-crash");

    public final String tag;

    ExitKind(String tag) {
        this.tag = tag;
    }

    /** The kind of an exit [reason] of ApplicationExitInfo, or null for an exit of another kind. */
    public static ExitKind of(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_CRASH: return CRASH;
            case ApplicationExitInfo.REASON_ANR: return ANR;
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return NATIVE_CRASH;
            default: return null;
        }
    }
}
