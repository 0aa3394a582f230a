/*
 * Callback that AudioFocusManager invokes after it gives up or loses audio focus.
 */
package com.zenrotro.speedtrappro.audio;

public interface FocusLossListener {
    void onFocusLost();
}
