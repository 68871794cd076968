/*
 * Capabilities a tool sees: tabs, owner, and status callbacks; only opened, doing, getTabs and
 * getOwner must be implemented.
 */
package com.alvitec.core.agents;

import com.alvitec.core.relay.RelayEvent;

import java.util.List;

// What a tool is allowed to reach, and nothing more.
public interface ToolScope {
    List<String> getTabs();

    String getOwner();

    default String getCall() {
        return "";
    }

    /**
     * stepped, searched and noting default to no-ops.
     */
    default void stepped(String tool, Call args, String tab) {
    }

    default void searched(RelayEvent.Searched s) {
    }

    default void noting(String title) {
    }

    void opened(String title);

    void doing(String status);
}
