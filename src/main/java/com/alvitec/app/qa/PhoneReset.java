package com.alvitec.app.qa;

import java.util.Set;

import kotlin.collections.ArraysKt;

/**
 * Reset this phone.
 */
public abstract class PhoneReset {
   /** Names left in place when the phone is reset. */
   public static final Set KEPT = ArraysKt.toSet(new String[]{"reset", "credential", "developer", "exits", "updates", "vault-keys"});
}
