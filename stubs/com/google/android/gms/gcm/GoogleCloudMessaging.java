/*
 * Stand-in for the GCM client com.google.android.gms.gcm.GoogleCloudMessaging, which no registry
 * serves: only the members that GcmIntentService calls. A message's type is its "message_type"
 * extra, and a plain message has none.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return (messageType != null) ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
