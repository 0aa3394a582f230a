package com.google.android.gms.wearable;

/** Test helper: the last message that the phone sent to a watch through the stand-in. */
public final class Outbox {
    private Outbox() {
    }

    public static String lastPath() {
        synchronized (Wearable.CLIENT.sent) {
            return (String) Wearable.CLIENT.sent.get(Wearable.CLIENT.sent.size() - 1)[1];
        }
    }

    public static byte[] lastData() {
        synchronized (Wearable.CLIENT.sent) {
            return (byte[]) Wearable.CLIENT.sent.get(Wearable.CLIENT.sent.size() - 1)[2];
        }
    }
}
