/*
 * Stand-in for Google Play services' SMS user consent entry point
 * (com.google.android.gms:play-services-auth-api-phone), which Maven Central does not serve. Only
 * the members AlviTec calls are here. It is a device service: this stand-in hands out a client
 * whose consent requests never deliver a message, so the app's own SMS inbox and notification
 * readers are the code sources that work here.
 */
package com.google.android.gms.auth.api.phone;

import android.app.Activity;
import android.content.Context;

/** Where an app gets its SMS consent client, and the broadcast that carries a consent result. */
public final class SmsRetriever {
    /** The broadcast action Play services sends when a consented message (or a timeout) arrives. */
    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";

    private SmsRetriever() {
    }

    /** The consent client for [activity]. */
    public static SmsRetrieverClient getClient(Activity activity) {
        return new SmsRetrieverClient(activity);
    }

    /** The consent client for [context]. */
    public static SmsRetrieverClient getClient(Context context) {
        return new SmsRetrieverClient(context);
    }
}
