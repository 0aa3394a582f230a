// Stand-in for Google Play services' Wearable API (not served here): a message from a watch.
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();

    byte[] getData();

    String getSourceNodeId();
}
