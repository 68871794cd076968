/*
 * Shared view type; each state variant implements getTitle over its own title field.
 */
package com.alvitec.core.agents;

// A task's state as shown to the user.
public interface TaskView {
    String getTitle();
}
