package com.alvitec.core.vault;

/**
 * Key derivation settings.
 */
public interface BwKdf {}
