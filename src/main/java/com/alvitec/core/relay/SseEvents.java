/*
 * Mutable holder for one event's name, accumulated data text and data flag.
 */
package com.alvitec.core.relay;

public final class SseEvents {
    public StringBuilder data;
    public boolean hasData;
    public String name;
}
