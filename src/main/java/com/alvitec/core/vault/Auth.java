package com.alvitec.core.vault;

/**
 * Outcome of an authentication request: passed, failed or cancelled.
 */
public interface Auth {}
