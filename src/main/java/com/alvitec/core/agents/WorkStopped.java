/*
 * Checked exception that ends a task; why becomes the message, and reason is kept separately.
 */
package com.alvitec.core.agents;

// Thrown to stop a running task.
public final class WorkStopped extends Exception {
    public String reason;

    public WorkStopped(String why) {
        super(why);
    }
}
