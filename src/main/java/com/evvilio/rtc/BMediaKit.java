/*
 * Declares the engine's public API as an abstract class whose only implementation comes from
 * create(), which sets up the context, loads the native library and builds a BMediaImpl. Callers
 * keep the returned object and make every later call on it: profiles, joining and leaving, audio,
 * render views and video canvases, camera, beauty and media playback.
 */
package com.evvilio.rtc;

import android.content.Context;
import android.view.SurfaceView;

import com.evvilio.rtc.internal.BMediaImpl;
import com.evvilio.rtc.video.BMVideoCanvas;

import org.webrtc.ContextUtils;

/**
 * The engine API. create() loads the native engine and returns its implementation; every call
 * returns the engine's result, 1 for success.
 */
public abstract class BMediaKit {

    /**
     * ContextUtils is set first, since BMediaNative reads the application context from it, and the
     * library is loaded before the constructor makes its first native call.
     */
    public static BMediaKit create(Context context, String appId, IBMediaEventHandler handler) {
        // The application context is stored rather than the one passed in, so an Activity passed
        // here is not what ContextUtils holds.
        ContextUtils.initialize(context.getApplicationContext());
        BMediaImpl.loadNativeLibrary();
        return new BMediaImpl(context, appId, handler);
    }

    public static int getSdkVersion() {
        // Static and separate from create(), so it does not itself load the native library before
        // its call.
        return BMediaImpl.nativeGetSdkVersion();
    }

    public abstract int setChannelProfile(int profile);

    public abstract int setMediaProfile(int audioprofile, int videoProfile);

    public abstract int setVideoConferenceProfile(int videoProfile);

    public abstract int setAudioConferenceProfile(int audioprofile);

    public abstract int setVideoLayout(int vlMode);

    public abstract int joinChannel(String channelName, String uid);

    /**
     * Overloads of the same join: one with only the channel, one adding the user id, and one
     * adding the enableMic flag as well.
     */
    public abstract int joinChannel(String channelName, String uid, boolean enableMic);

    public abstract int joinChannel(String channelName);

    public abstract int leaveChannel();

    public abstract int setJoinChannelUserId(String userId);

    public abstract int adjustPlaybackSignalVolume(int volume);

    public abstract int adjustRecordingSignalVolume(int volume);

    public abstract int enableAudioVolumeIndication(int ms);

    public abstract int muteRemoteAudioStream(String userId, boolean muted);

    public abstract int muteLocalAudioStream(boolean muted);

    public abstract int setEnableSpeakerphone(boolean on);

    public abstract SurfaceView createRenderView();

    public abstract int setLocalRenderMode(int renderMode);

    public abstract int setRemoteRenderMode(String uid, int renderMode);

    public abstract void destroyRenderView(SurfaceView view);

    public abstract int setupLocalVideo(BMVideoCanvas local);

    public abstract int setupRemoteVideo(BMVideoCanvas remote);

    public abstract int startPreview();

    public abstract int stopPreview();

    public abstract int muteLocalVideoStream(boolean mute);

    public abstract int switchCamera();

    public abstract int muteRemoteVideoStream(boolean mute, String uid);

    public abstract int muteRemoteVideoStream2(boolean mute, String uid);

    public abstract int enableCameraTorchOn(boolean enabled);

    public abstract int enableBeautify(boolean enable);

    public abstract int enableFrontOutputMirror(boolean isMirror);

    public abstract int setBeautifyLevel(float level);

    public abstract void setParameters(String parameters);

    public abstract void setParameter(String key, String value);

    public abstract void enableNativeDebugLog(boolean enabled);

    public abstract int startPlayMedia(String path, int interval, int repeats, BMVideoCanvas local);

    public abstract int stopPlayMedia();

    public abstract int mutePlayMedia(boolean muted);

    public abstract int pausePlayMedia(boolean paused);

    public abstract int adjustPlayMediaVolume(int volume);

    public abstract int setPlayMediaPosition(int ms);

    public abstract int getPlayMediaTotalDuration();

    public abstract int getPlayMediaCurrentPosition();
}
