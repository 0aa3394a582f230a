// Stand-in for Google Play services' Wearable API (not served here): one message client for the
// app.
package com.google.android.gms.wearable;

import android.content.Context;

public final class Wearable {
    static final MessageClient CLIENT = new MessageClient();

    private Wearable() {
    }

    public static MessageClient getMessageClient(Context context) {
        return CLIENT;
    }
}
