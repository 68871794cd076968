/*
 * Holds a single public, mutable Context field and no behavior.
 */
package com.alvitec.app.browser;

import android.content.Context;

public final class SavedFiles {
    public Context context;

    public SavedFiles() {
    }

    /** The saved files that [context] (the application's) can reach. */
    public SavedFiles(Context context) {
        this.context = context;
    }
}
