/*
 * Checked exception that carries only a message describing a refused backup.
 */
package com.alvitec.core.system;

public final class BackupRefused extends Exception {

    public BackupRefused(String message) {
        super(message);
    }
}
