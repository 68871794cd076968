/*
 * Mutable holder with no equals override, so instances compare by identity.
 */
package com.alvitec.core.vault;

/**
 * An encryption key and its MAC key.
 */
public final class BwKey {
    public byte[] enc;
    public byte[] mac;
}
