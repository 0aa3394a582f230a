/*
 * Two kinds of transient audio focus request: plain, or allowing others to duck.
 */
package com.zenrotro.speedtrappro.audio;

public enum AudioFocusType {
    TRANSIENT,
    TRANSIENT_DUCKING
}
