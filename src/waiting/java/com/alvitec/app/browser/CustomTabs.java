/*
 * Bound-only service whose onBind always returns the one CustomTabsService$1 binder created over
 * this service, next to an initially empty death-recipient map.
 */
package com.alvitec.app.browser;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.browser.customtabs.CustomTabsService$1;
import androidx.collection.SimpleArrayMap;

public final class CustomTabs extends Service {
    public final SimpleArrayMap mDeathRecipientMap = new SimpleArrayMap(0);
    public final CustomTabsService$1 mBinder = new CustomTabsService$1(this);

    @Override
    public final IBinder onBind(Intent intent) {
        return this.mBinder;
    }
}
