/*
 * Defines the engine's event callbacks as empty methods, so a handler overrides only the events it
 * needs before being passed to BMediaKit.create().
 */
package com.evvilio.rtc;

import java.util.List;

/**
 * Receives the engine's events on the main thread. Every callback does nothing unless a subclass
 * overrides it.
 */
public abstract class IBMediaEventHandler {

    public void onError(int error) {
    }

    public void onWarning(int warn) {
    }

    public void onJoinChannelSuccess(String channel, String uid) {
    }

    public void onJoinChannelFailed(int error) {
    }

    public void onLeaveChannel(int error) {
    }

    /**
     * Each notice carries a list of user ids, so several users can arrive or leave in one call.
     */
    public void onUserJoinedNotice(List<String> uids) {
    }

    public void onUserOfflineNotice(List<String> uids) {
    }

    /**
     * The per-user status comes as one string, not a list.
     */
    public void onAudioVolumeIndication(String userStatus_list, int totalVolume) {
    }

    public void onForceKickOutChannel(int reason) {
    }

    public void onFirstRemoteVideoFrameSizeChanged(String uid, int width, int height) {
    }

    public void onPermissionGranted() {
    }

    public void onPermissionDenied() {
    }

    public void onConnectionLost() {
    }

    public void onMediaStop(String path) {
    }

    public void onMediaStart(String path) {
    }
}
