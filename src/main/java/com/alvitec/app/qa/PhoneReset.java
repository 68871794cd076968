package com.alvitec.app.qa;

import java.util.Set;

import kotlin.collections.ArraysKt;

/**
 * Reset this phone.
 */
public abstract class PhoneReset {
   /** Names left in place when the phone is reset. */
   public static final Set KEPT = ArraysKt.toSet(new String[]{"reset", "credential", "developer", "exits", "updates", "vault-keys"});

   /**
    * The outcome of a phone reset: whether passwords were kept.
    */
   public static final class Ran {
      public boolean keepPasswords;

      @Override
      public final boolean equals(Object other) {
         if (this == other) {
            return true;
         }
         if (!(other instanceof Ran)) {
            return false;
         }
         Ran that = (Ran)other;
         return this.keepPasswords == that.keepPasswords;
      }

      @Override
      public final int hashCode() {
         // Hash follows equals: only the flag counts.
         return Boolean.hashCode(this.keepPasswords);
      }

      @Override
      public final String toString() {
         return "Ran(keepPasswords=" + this.keepPasswords + ")";
      }
   }
}
