/*
 * Kotlin suspend-style reader: reread either answers directly or answers later through the
 * Continuation.
 */
package com.alvitec.core.agents;

import java.util.List;

import kotlin.coroutines.Continuation;

// Re-reads the current page.
public interface PageReader {
    Object reread(List focus, Continuation $completion);
}
