/*
 * Callback sink that is handed Conversation values, separately for turns and for progress.
 */
package com.alvitec.core.agents;

public interface Journal {
    void turned(Conversation turn);
    void progressed(Conversation progress);
}
