/*
 * Implements the media kit API by forwarding almost every public method to a native method of the
 * same role and returning its int result unchanged. Construction first hands the Android context
 * to native code, then may initialise with an app id. It then stores the event handler or activity
 * in the shared BMediaNative singleton, which later dispatches events to that handler. The native
 * library is loaded through loadNativeLibrary, and the constructors already call native methods.
 * The few methods with Java logic unpack a BMVideoCanvas into its view, uid and render mode, or
 * switch Java-side logging along with native logging.
 */
package com.evvilio.rtc.internal;

import android.app.Activity;
import android.content.Context;
import android.view.SurfaceView;

import com.evvilio.rtc.BMediaKit;
import com.evvilio.rtc.IBMediaEventHandler;
import com.evvilio.rtc.video.BMVideoCanvas;

public class BMediaImpl extends BMediaKit {
	/**
	 * Kept from construction; each constructor passes it to native code before any other native
	 * call.
	 */
	private Context context = null;

	/**
	 * Loads the JNI library by name; a failed load throws UnsatisfiedLinkError instead of
	 * returning false, so whenever this returns, the result is true. Synchronized on the class so
	 * concurrent callers load one at a time.
	 */
	public static synchronized boolean loadNativeLibrary() {
		System.loadLibrary("maple-rtc-sdk-jni");
		return true;
	}

	/**
	 * Only stores the handler in the singleton; context and app id are not passed on, so native
	 * initialisation happens only in the constructors that take an app id.
	 */
	public void init(Context context, String appId, IBMediaEventHandler handler) {
		BMediaNative.getInstance().registerEventHandler(handler);
	}

	/**
	 * Registers the context first, then initialises with the app id, then installs the handler in
	 * the shared singleton, replacing any handler an earlier instance registered.
	 */
	public BMediaImpl(Context context, String appId, IBMediaEventHandler handler) {
		this.context = context;
		nativeRegisterAndroidObj(this.context);
		int result = nativeKCMediaInit(appId);
		BMediaNative.getInstance().registerEventHandler(handler);
		// Results of 1 or more count as success; zero or negative only logs a warning and the
		// instance is still built, so a caller cannot see the failure from the constructor.
		if (result <= 0) {
			Logging.w("BMediaImpl", "init error!");
		}
	}

	/**
	 * Registers the context and the activity but never calls the native init, so no app id is set
	 * on this path.
	 */
	public BMediaImpl(Activity activity) {
		this.context = activity;
		nativeRegisterAndroidObj(this.context);
		// The activity goes into a static field of the singleton, so each new instance replaces
		// the one stored before it.
		BMediaNative.getInstance().registerActivity(activity);
	}

	public BMediaImpl(Activity activity, String appId) {
		this.context = activity;
		nativeRegisterAndroidObj(this.context);
		int result = nativeKCMediaInit(appId);
		BMediaNative.getInstance().registerActivity(activity);
		if (result <= 0) {
			Logging.w("BMediaImpl", "init error!");
		}
	}

	@Override
	public int setChannelProfile(int profile) {
		return nativeSetChannelProfile(profile);
	}

	@Override
	public int setMediaProfile(int audioprofile, int		  videoProfile) {
		return nativeSetMediaProfile(audioprofile,videoProfile);
	}

	@Override
	public int setVideoConferenceProfile(int videoProfile) {
		return nativeSetVideoConferenceProfile(videoProfile);
	}

	@Override
	public int setAudioConferenceProfile(int audioprofile) {
		return nativeSetAudioConferenceProfile(audioprofile);
	}

	@Override
	public int setVideoLayout(int vlMode) {
		return nativeSetVideoLayout(vlMode);
	}

	@Override
	public int joinChannel(String channelName, String uid) {
		return nativeJoinChannel2(channelName, uid);
	}

	@Override
	public int joinChannel(String channelName, String uid, boolean enableMic) {
		return nativeJoinChannel2(channelName, uid);
	}

	@Override
	public int joinChannel(String channelName) {
		return nativeJoinChannel(channelName);
	}

	@Override
	public int leaveChannel() {
		return nativeLeaveChannel();
	}

	@Override
	public int setJoinChannelUserId(String userId) {
		return nativeSetJoinChannelUserId(userId);
	}

	@Override
	public int adjustPlaybackSignalVolume(int volume) {
		return nativeAdjustPlaybackSignalVolume(volume);
	}

	@Override
	public int adjustRecordingSignalVolume(int volume) {
		return nativeAdjustRecordingSignalVolume(volume);
	}

	@Override
	public int enableAudioVolumeIndication(int ms) {
		return nativeEnableAudioVolumeIndication(ms);
	}

	@Override
	public int muteRemoteAudioStream(String userId, boolean muted) {
		return nativeMuteRemoteAudioStream(userId, muted);
	}

	@Override
	public int muteLocalAudioStream(boolean muted) {
		return nativeMuteLocalAudioStream(muted);
	}

	@Override
	public int setEnableSpeakerphone(boolean on) {
		return nativeSetSpeakerphone(on);
	}

	@Override
	public SurfaceView createRenderView() {
		return nativeCreateRenderView();
	}

	@Override
	public int setLocalRenderMode(int renderMode) {
		return nativeSetLocalRenderMode(renderMode);
	}

	@Override
	public int setRemoteRenderMode(String uid, int renderMode) {
		return nativeSetRemoteRenderMode(uid, renderMode);
	}

	@Override
	public void destroyRenderView(SurfaceView view) {
		nativeDestroyRenderView(view);
	}

	/**
	 * Returns 1 once a non-null canvas is forwarded and 0 for null; the native call returns
	 * nothing, so 1 does not report whether the setup itself succeeded.
	 */
	@Override
	public int setupLocalVideo(BMVideoCanvas local) {
		int result = 0;
		if (local != null) {
			nativeSetupLocalVideo(local.view, local.renderMode);
			result = 1;
		}
		return result;
	}

	/**
	 * Same contract as setupLocalVideo, with the canvas uid naming which remote stream the view
	 * shows.
	 */
	@Override
	public int setupRemoteVideo(BMVideoCanvas remote) {
		int result = 0;
		if (remote != null) {
			nativeSetupRemoteVideo(remote.view, remote.uid, remote.renderMode);
			result = 1;
		}
		return result;
	}

	@Override
	public int startPreview() {
		return nativeStartPreview();
	}

	@Override
	public int stopPreview() {
		return nativeStopPreview();
	}

	@Override
	public int muteLocalVideoStream(boolean mute) {
		return nativeMuteLocalVideoStream(mute);
	}

	@Override
	public int switchCamera() {
		return nativeSwitchCamera();
	}

	@Override
	public int muteRemoteVideoStream(boolean mute, String uid) {
		return nativeMuteRemoteVideoStream(mute, uid);
	}

	@Override
	public int muteRemoteVideoStream2(boolean mute, String uid) {
		return nativeMuteRemoteVideoStream2(mute, uid);
	}

	@Override
	public int enableCameraTorchOn(boolean enabled) {
		return nativeEnableCameraTorchOn(enabled);
	}

	@Override
	public int enableBeautify(boolean enable) {
		return nativeEnableBeautify(enable);
	}

	@Override
	public int enableFrontOutputMirror(boolean isMirror) {
		return nativeEnableFrontOutputMirror(isMirror);
	}

	@Override
	public int setBeautifyLevel(float level) {
		return nativeSetBeautifyLevel(level);
	}

	@Override
	public void setParameters(String parameters) {
		nativeSetParameters(parameters);
	}

	@Override
	public void setParameter(String key, String value) {
		nativeSetParameter(key, value);
	}

	/**
	 * Switches Java-side logging before the native side, so both layers follow the same flag.
	 */
	@Override
	public void enableNativeDebugLog(boolean enabled) {
		Logging.init(enabled);

		nativeEnableDebugLog(enabled);
	}

	/**
	 * A null canvas still starts playback and passes a null view to native code; with a canvas
	 * only its view is used, and its render mode and uid are not passed.
	 */
	@Override
	public int startPlayMedia(String path, int interval, int repeats, BMVideoCanvas local) {
		if (local != null) {
			return nativeStartPlayMedia(path, interval, repeats, local.view);
		}

		return nativeStartPlayMedia(path, interval, repeats, null);
	}

	@Override
	public int stopPlayMedia() {
		return nativeStopPlayMedia();
	}

	@Override
	public int mutePlayMedia(boolean muted) {
		return nativeMutePlayMedia(muted);
	}

	@Override
	public int pausePlayMedia(boolean paused) {
		return nativePausePlayMedia(paused);
	}

	@Override
	public int adjustPlayMediaVolume(int volume) {
		return nativeAdjustPlayMediaVolume(volume);
	}

	@Override
	public int setPlayMediaPosition(int ms) {
		return nativeSetPlayMediaPosition(ms);
	}

	@Override
	public int getPlayMediaTotalDuration() {
		return nativeGetPlayMediaTotalDuration();
	}

	@Override
	public int getPlayMediaCurrentPosition() {
		return nativeGetPlayMediaCurrentPosition();
	}

	/**
	 * Static, so it can be called before any instance exists, once the library has been loaded.
	 */
	public native static int nativeGetSdkVersion();

	/**
	 * Called first in every constructor, before any other native method of the instance.
	 */
	private native void nativeRegisterAndroidObj(Context context);

	private native int nativeKCMediaInit(String appId);

	private native int nativeSetChannelProfile(int profile);
	private native int nativeSetMediaProfile(int audioProfile, int videoProfile);

	private native int nativeSetVideoConferenceProfile(int videoProfile);

	private native int nativeSetAudioConferenceProfile(int audioProfile);

	private native int nativeSetVideoLayout(int vlMode);

	private native int nativeJoinChannel2(String channelName, String uid);

	private native int nativeJoinChannel(String channelName);

	private native int nativeLeaveChannel();

	private native int nativeSetJoinChannelUserId(String userId);

	private native int nativeAdjustPlaybackSignalVolume(int volume);

	private native int nativeAdjustRecordingSignalVolume(int volume);

	private native int nativeEnableAudioVolumeIndication(int milliseconds);

	private native int nativeMuteRemoteAudioStream(String uid, boolean muted);

	private native int nativeMuteLocalAudioStream(boolean muted);

	public native int nativeSetSpeakerphone(boolean on);

	private native SurfaceView nativeCreateRenderView();

	private native int nativeSetLocalRenderMode(int renderMode);

	private native int nativeSetRemoteRenderMode(String uid, int renderMode);

	private native void nativeDestroyRenderView(SurfaceView view);

	private native void nativeSetupLocalVideo(SurfaceView view, int renderMode);

	private native void nativeSetupRemoteVideo(SurfaceView view, String uid, int renderMode);

	private native int nativeStartPreview();

	private native int nativeStopPreview();

	private native int nativeMuteLocalVideoStream(boolean mute);

	private native int nativeSwitchCamera();

	private native int nativeMuteRemoteVideoStream(boolean mute, String uid);

	private native int nativeMuteRemoteVideoStream2(boolean mute, String uid);

	private native int nativeEnableCameraTorchOn(boolean enabled);

	private native int nativeEnableBeautify(boolean enable);

	private native int nativeEnableFrontOutputMirror(boolean isMirror);

	private native int nativeSetBeautifyLevel(float level);

	private native void nativeSetParameters(String parameters);

	private native void nativeSetParameter(String key, String value);

	static native void nativeEnableDebugLog(boolean enabled);

	private native int nativeStartPlayMedia(String path, int interval, int repeats, SurfaceView view);

	private native int nativeStopPlayMedia();

	private native int nativeMutePlayMedia(boolean muted);

	private native int nativePausePlayMedia(boolean paused);

	private native int nativeAdjustPlayMediaVolume(int volume);

	private native int nativeSetPlayMediaPosition(int ms);

	private native int nativeGetPlayMediaTotalDuration();

	private native int nativeGetPlayMediaCurrentPosition();

}
