/*
 * Global timeline holder, Off until setTimeline swaps it; volatile, so every thread sees the swap.
 */
package com.alvitec.core.system;

/** Where the recorder is found; off until one is set. */
public abstract class Qa {

    public static volatile Timeline timeline = Timeline.Off.INSTANCE;

    public static void setTimeline(Timeline timeline) {
        Qa.timeline = timeline;
    }
}
