package com.alvitec.app.qa;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import com.alvitec.app.Wiring;
import com.alvitec.app.ui.BackupFlowsExportBackupTaskKt;
import com.alvitec.core.system.Reset;

import java.io.File;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.io.FilesKt;

/**
 * Reset this phone.
 */
public abstract class PhoneReset {
   /** Names left in place when the phone is reset. */
   public static final Set KEPT = ArraysKt.toSet(new String[]{"reset", "credential", "developer", "exits", "updates", "vault-keys"});

   /**
    * Deletes what this phone holds, as ResetNotice tells: the database's rows (passwords stay when
    * keepPasswords), written pages, every preferences file not in KEPT and the sites' cookies and
    * storage; then AlviTec starts again.
    */
   public static void run(Context context, Wiring wiring, boolean keepPasswords) {
      Reset.INSTANCE.wipe(wiring.getDb(), wiring.getDriver(), wiring.getVaultKeys(), keepPasswords);
      FilesKt.deleteRecursively(new File(context.getFilesDir(), "custom"));
      File[] prefs = new File(context.getApplicationInfo().dataDir, "shared_prefs").listFiles();
      for (File file : prefs == null ? new File[0] : prefs) {
         String name = FilesKt.getNameWithoutExtension(file);
         if (!KEPT.contains(name)) context.getSharedPreferences(name, 0).edit().clear().commit();
      }
      CookieManager.getInstance().removeAllCookies(null);
      WebStorage.getInstance().deleteAllData();
      BackupFlowsExportBackupTaskKt.startAgain(context);
   }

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
