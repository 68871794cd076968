/*
 * Value type recording one reset run; equality, hash and text depend only on keepPasswords, so two
 * runs with the same flag are interchangeable.
 */
package com.alvitec.app.qa;

/**
 * The outcome of a phone reset: whether passwords were kept.
 */
public final class PhoneReset$Ran {
   public boolean keepPasswords;

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof PhoneReset$Ran)) {
         return false;
      }
      PhoneReset$Ran that = (PhoneReset$Ran)other;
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
