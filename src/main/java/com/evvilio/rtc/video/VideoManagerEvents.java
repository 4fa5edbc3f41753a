/*
 * Three callbacks: set-up success, a connection error with its reason, and a closed connection.
 */
package com.evvilio.rtc.video;

/**
 * Told by the video manager how its set-up went.
 */
public interface VideoManagerEvents {

    void onInitSuccess();

    void onConnectionError(String reason);

    void onConnectionClosed();
}
