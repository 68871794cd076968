/*
 * Stand-in for Google Play services' SMS consent client (play-services-auth-api-phone, not on
 * Maven Central). Without Play services on the device there is no one to ask the user, so a
 * consent request is accepted and never answered: no SMS_RETRIEVED broadcast follows.
 */
package com.google.android.gms.auth.api.phone;

import android.content.Context;

/** Asks the user, through Play services, to share the next text from [sender] with the app. */
public final class SmsRetrieverClient {
    private final Context context;

    SmsRetrieverClient(Context context) {
        this.context = context;
    }

    /**
     * Starts listening for one text, from [senderPhoneNumber] or from anyone when null, for five
     * minutes. Here nothing is listened to, so no message is ever delivered.
     */
    public void startSmsUserConsent(String senderPhoneNumber) {
    }
}
