// Stand-in for Google Play services' Wearable API (not served here). No watch is paired on these
// machines: a message is kept in the order sent, as the phone's outbox.
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.List;

public class MessageClient {
    final List<Object[]> sent = new ArrayList<>();

    MessageClient() {
    }

    public void sendMessage(String nodeId, String path, byte[] data) {
        synchronized (sent) {
            sent.add(new Object[] {nodeId, path, data});
        }
    }
}
