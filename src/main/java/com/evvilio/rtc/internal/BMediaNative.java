/*
 * Keeps the Java side of the media SDK in one process-wide singleton reached through getInstance.
 * It owns the EGL context and VideoManager built by initializeVideo, creates and releases
 * SurfaceViewRenderer views, and forwards camera, preview and render-mode calls to the
 * VideoManager, doing nothing while video is not initialised. Audio-device monitoring and speaker
 * routing run as tasks posted to the main-thread MainHandler and share static fields with the
 * calling thread. Event JSON given to onCallBackEvent is parsed on the main thread and dispatched
 * to the registered IBMediaEventHandler, or sent back to native code when none is registered. It
 * also tracks permission state and the pending beauty filter type and parameters.
 */
package com.evvilio.rtc.internal;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.view.SurfaceView;

import com.evvilio.rtc.IBMediaEventHandler;
import com.evvilio.rtc.a.AudioDeviceManager;
import com.evvilio.rtc.a.AudioDeviceManager.AudioDevice;
import com.evvilio.rtc.b.a.BeautyFilter.FilterType;
import com.evvilio.rtc.video.VideoManager;
import com.evvilio.rtc.video.VideoManagerEvents;

import java.util.Set;

import org.webrtc.ContextUtils;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class BMediaNative implements VideoManagerEvents {

    /**
     * 把事件交回 native 层处理
     *
     * @param eventId   事件编号
     * @param eventMsg  事件JSON字符串
     */
    public native void callBackMainThread(int eventId, String eventMsg);

    /**
     * Bound to the main looper, so every runnable posted through it runs on the UI thread in
     * posting order. Built lazily with double-checked locking; the volatile field makes the
     * finished instance visible to other threads.
     */
    public static class MainHandler extends Handler {

        private static volatile MainHandler instance;

        public static MainHandler getInstance() {
            if (instance == null) {
                synchronized (MainHandler.class) {
                    if (instance == null) {
                        instance = new MainHandler();
                    }
                }
            }
            return instance;
        }

        private MainHandler() {
            super(Looper.getMainLooper());
        }

    }

    /**
     * Set by registerEventHandler; while null, events reaching onCallBackEvent go back to native
     * code instead of to Java callbacks.
     */
    private IBMediaEventHandler eventHandler = null;
    /**
     * Created eagerly, so getInstance never returns null and every caller shares the same video,
     * filter and handler state.
     */
    private static final BMediaNative INSTANCE = new BMediaNative();

    /**
     * Static and assigned only in initializeVideo; createRenderView returns null while it is
     * unset.
     */
    private static Context appContext;
    /**
     * Created and cleared only inside main-thread tasks; setSpeakerphoneOn also reads it on the
     * calling thread to decide whether to post a routing task.
     */
    private static AudioDeviceManager audioDeviceManager = null;
    private static Activity activity = null;
    private static AudioDevice audioRoute = AudioDevice.EARPIECE;
    /**
     * Last requested speaker state; a routing task clears it when a wired headset or Bluetooth
     * device is present.
     */
    private static boolean isSpeakerphoneOn = false;

    /**
     * Beautify strength, kept between 0.01 and 1.0 once setBeautifyInter changes it; it starts at
     * 0.3, so a request for exactly 0.3 changes nothing.
     */
    private float beautifyLevel = 0.3f;
    public boolean isMirror = false;
    private VideoManager videoManager = null;
    private EglBase eglBase = null;
    public boolean isFront = true;

    /**
     * initializeVideo resets both pairs; the new pair holds the filter last requested through
     * setNewFilter and is the one isBeautifyEnabled checks.
     */
    public FilterType mCurrentFilterType;
    public float[] mCurrentFilterParams;
    public FilterType mNewFilterType;
    public float[] mNewFilterParams;

    public void registerEventHandler(IBMediaEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public void registerActivity(Activity ac) {
        activity = ac;
    }

    public static BMediaNative getInstance() {
        return INSTANCE;
    }

    /**
     * Set by checkPermissions; requestPermissions asks again only while it is false.
     */
    private static boolean permissionsGranted = false;

    /**
     * Used with request code 100001, the only code onKCRequestPermissionsResult answers.
     */
    private final static String[] ALL_PERMISSIONS = {//
            Manifest.permission.RECORD_AUDIO, //
            Manifest.permission.WRITE_EXTERNAL_STORAGE, //
            Manifest.permission.CAMERA//
    };
    private final static String[] AUDIO_PERMISSIONS = {//
            Manifest.permission.RECORD_AUDIO, //
            Manifest.permission.WRITE_EXTERNAL_STORAGE//
    };

    /**
     * Asks only while the flag is false and after registerActivity has stored an activity;
     * otherwise it returns without asking.
     */
    private static void requestPermissions() {
        if (!permissionsGranted && activity != null) {
            ActivityCompat.requestPermissions(activity, ALL_PERMISSIONS, 100001);
        }
    }

    /**
     * Type 1 checks only the audio set; any other value checks all three permissions. Returns 0
     * and records true when all are held, else records false and returns -1.
     */
    public int checkPermissions(int type) {
        if (type == 1) {
            if (PermissionUtils.hasPermissions(ContextUtils.getApplicationContext(), AUDIO_PERMISSIONS)) {
                permissionsGranted = true;
                return 0;
            }
        } else {
            if (PermissionUtils.hasPermissions(ContextUtils.getApplicationContext(), ALL_PERMISSIONS)) {
                permissionsGranted = true;
                return 0;
            }
        }
        permissionsGranted = false;
        return -1;
    }

    /**
     * Returns 0 below API 18 without touching any state. The EGL context and VideoManager are
     * built only when none exists, but every successful call resets both filter pairs to Normal
     * with null parameters, dropping filter parameters chosen earlier.
     */
    public int initializeVideo() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Logging.e("BMediaNative", "Current sdk version is " + Build.VERSION.SDK_INT
                    + ", sdk support minimum version is 18.");
            return 0;
        }

        if (eglBase == null) {
            appContext = ContextUtils.getApplicationContext();
            eglBase = EglBase.create();
            // The VideoManager receives this object as its event listener and the same EGL context
            // that createRenderView gives to new views.
            videoManager = VideoManager.getInstance();
            videoManager.init(appContext, this, eglBase.getEglBaseContext());
        }
        mCurrentFilterType = mNewFilterType = FilterType.Normal;
        mNewFilterParams = null;
        mCurrentFilterParams = null;
        return 1;
    }

    /**
     * Releases the EGL context, then the VideoManager, and nulls both, so later video calls do
     * nothing until initializeVideo rebuilds them; the camera choice returns to front.
     */
    public void releaseVideo() {
        if (this.eglBase != null) {
            this.eglBase.release();
            this.eglBase = null;
        }

        if (this.videoManager != null) {
            this.videoManager.release();
            this.videoManager = null;
        }
        isFront = true;
    }

    /**
     * Returns null until initializeVideo has run and again after releaseVideo. The renderer shares
     * the EGL context and scales frames to fit inside the view without cropping; destroyRenderView
     * frees it.
     */
    public SurfaceView createRenderView() {
        if (appContext != null && eglBase != null) {
            SurfaceViewRenderer surfaceView = new SurfaceViewRenderer(appContext);
            surfaceView.init(eglBase.getEglBaseContext(), null);
            surfaceView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            return surfaceView;
        }
        return null;
    }

    /**
     * Casts to SurfaceViewRenderer, so any other SurfaceView subclass throws ClassCastException;
     * null is ignored.
     */
    public void destroyRenderView(SurfaceView view) {
        if (view != null) {
            SurfaceViewRenderer render = (SurfaceViewRenderer) view;
            render.release();
        }
    }

    /**
     * renderMode indexes ScalingType.values(), so 0 picks the first declared constant and a value
     * outside the enum throws ArrayIndexOutOfBoundsException; the view must be a
     * SurfaceViewRenderer for the cast.
     */
    public void setupLocalVideo(SurfaceView view, int renderMode) {
        if (videoManager != null) {
            videoManager.setLocalView((SurfaceViewRenderer) view, RendererCommon.ScalingType.values()[renderMode]);
        }
    }

    /**
     * Same index mapping and cast rules as setupLocalVideo, with the view attached to the stream
     * of the given uid.
     */
    public void setupRemoteVideo(SurfaceView view, String uid, int renderMode) {
        if (videoManager != null) {
            videoManager.setRemoteView((SurfaceViewRenderer) view, uid, RendererCommon.ScalingType.values()[renderMode]);
        }
    }

    /**
     * True only means a VideoManager existed to receive the mode; the same index mapping applies.
     */
    public boolean setLocalRenderMode(int renderMode) {
        boolean result = false;
        if (videoManager != null) {
            videoManager.setLocalScalingType(RendererCommon.ScalingType.values()[renderMode]);
            result = true;
        }
        return result;
    }

    public boolean setRemoteRenderMode(String uid, int renderMode) {
        boolean result = false;
        if (videoManager != null) {
            videoManager.setRemoteScalingType(uid, RendererCommon.ScalingType.values()[renderMode]);
            result = true;
        }
        return result;
    }

    public void startPreview() {
        if (videoManager != null) {
            videoManager.startPreview();
        }
    }

    public void stopPreview() {
        if (videoManager != null) {
            videoManager.stopPreview();
        }
    }

    public void startSendLocalVideo() {
        if (videoManager != null) {
            videoManager.startSendLocalVideo();
        }
    }

    public void stopSendLocalVideo() {
        if (videoManager != null) {
            videoManager.stopSendLocalVideo();
        }
    }

    /**
     * False while video is not initialised; otherwise the VideoManager's own result.
     */
    public boolean startRemoteVideoStream(String uid, int streamType) {
        boolean result = false;
        if (videoManager != null) {
            result = videoManager.startRemoteVideoStream(uid, streamType);
        }
        return result;
    }

    /**
     * Creates the manager on the main thread only when none exists, so a second start before a
     * stop posts a task that does nothing. Device changes reach an empty listener, so routing
     * changes only through setSpeakerphoneOn.
     */
    public void startAudioMonitoring() {
        MainHandler.getInstance().post(new Runnable() {

            @Override
            public void run() {
                if (audioDeviceManager == null) {
                    audioDeviceManager = AudioDeviceManager.create(ContextUtils.getApplicationContext());
                    audioDeviceManager.start(new AudioDeviceManager.AudioManagerEvents() {

                        @Override
                        public void onAudioDeviceChanged(AudioDevice device, Set<AudioDevice> availableDevices) {
                        }
                    });
                }
            }
        });
    }

    /**
     * Start and stop tasks share one main-thread queue, so a stop posted after a start always runs
     * after it.
     */
    public void stopAudioMonitoring() {
        MainHandler.getInstance().post(new Runnable() {

            @Override
            public void run() {
                if (audioDeviceManager != null) {
                    audioDeviceManager.stop();
                    audioDeviceManager = null;
                }
            }
        });
    }

    /**
     * Returns false only when the audio service is unavailable. A mode of -2 selects
     * MODE_IN_COMMUNICATION; any other value goes straight to AudioManager.setMode.
     */
    public boolean setSpeakerphoneOn(boolean on, int mode) {
        AudioManager am = (AudioManager) ContextUtils.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return false;
        }

        if (mode != -2) {
            am.setMode(mode);
        } else {
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }

        isSpeakerphoneOn = on;
        // Routing runs later on the main thread, and only while audio monitoring is active, now
        // and when it runs, since a stop posted before it clears the manager. A wired headset or
        // Bluetooth forces the flag off, and Bluetooth is picked when present. Only when exactly
        // earpiece and speaker are available does the flag choose between them.
        if (audioDeviceManager != null) {
            MainHandler.getInstance().post(new Runnable() {

                @Override
                public void run() {
                    if (audioDeviceManager == null) {
                        return;
                    }
                    Set<AudioDevice> devices = audioDeviceManager.getAudioDevices();
                    if (devices.contains(AudioDevice.WIRED_HEADSET)
                            || devices.contains(AudioDevice.BLUETOOTH)) {
                        // Use handful devices first...
                        BMediaNative.isSpeakerphoneOn = false;
                        if (devices.contains(AudioDevice.BLUETOOTH)) {
                            audioDeviceManager.selectAudioDevice(AudioDevice.BLUETOOTH);
                        }
                    }

                    // Example: with only earpiece and speaker and the flag true, the speaker is
                    // chosen; adding a wired headset clears the flag and makes the set size three,
                    // so this block selects nothing.
                    if (devices.size() == 2 && devices.contains(AudioDevice.EARPIECE)
                            && devices.contains(AudioDevice.SPEAKER_PHONE)) {
                        if (BMediaNative.isSpeakerphoneOn) {
                            audioDeviceManager.selectAudioDevice(AudioDevice.SPEAKER_PHONE);
                        } else {
                            audioDeviceManager.selectAudioDevice(AudioDevice.EARPIECE);
                        }
                    }
                }
            });
        }

        // When called on the main thread, the posted task has not run yet, so this applies the
        // caller's value even if routing later clears the flag.
        am.setSpeakerphoneOn(isSpeakerphoneOn);
        return true;
    }

    /**
     * An empty result array counts as denied. Only request code 100001 is handled: success posts
     * event 10014 to native code, while denial first sets the SDK status to 0 and then posts
     * 10015.
     */
    public void onKCRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean allGranted = grantResults.length > 0;
        for (int permission : grantResults) {
            if (permission != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }

        if (requestCode == 100001) {
            if (allGranted) {
                // success
                nativePostEvent(10014, "get permission success.");
            } else {
                // failed
                nativeKCSetSdkStatus(0);
                nativePostEvent(10015, "get permission failed");
            }
        }

    }

    @Override
    public void onInitSuccess() {
    }

    @Override
    public void onConnectionError(String reason) {
    }

    @Override
    public void onConnectionClosed() {
    }

    /**
     * Parsing and dispatch both run on the main thread. A parse exception is printed and the event
     * is still dispatched with whatever state parse left. With a handler, each listed id maps to
     * one callback and other ids are dropped; without one, the id and raw JSON go to native code
     * through callBackMainThread.
     */
    public void onCallBackEvent(final String eventJson) {
        MainHandler.getInstance().post(new Runnable() {
            public void run() {
                final BMEvent event = new BMEvent();
                try {
                    event.parse(eventJson);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                {
                    if (eventHandler != null) {
                        switch (event.getId()) {
                            case 10001:
                                eventHandler.onError(event.getCode());
                                break;
                            case 10002:
                                eventHandler.onWarning(0);
                                break;
                            case 10006:
                                eventHandler.onJoinChannelSuccess(event.getChannel(), event.getUid());
                                break;
                            case 10007:
                                eventHandler.onJoinChannelFailed(event.getCode());
                                break;
                            case 10008:
                                eventHandler.onLeaveChannel(event.getCode());
                                break;
                            case 10009:
                                eventHandler.onUserJoinedNotice(event.getJoinedUids());
                                break;
                            case 10010:
                                eventHandler.onUserOfflineNotice(event.getOfflineUids());
                                break;
                            case 10011:
                                eventHandler.onAudioVolumeIndication(event.getVolumeInfo(), event.getTotalVolume());
                                break;
                            case 10012:
                                eventHandler.onForceKickOutChannel(event.getCode());
                                break;
                            case 10013:
                                eventHandler.onFirstRemoteVideoFrameSizeChanged(event.getUid(), event.getWidth(), event.getHeight());
                                break;
                            case 10014:
                                eventHandler.onPermissionGranted();
                                break;
                            case 10015:
                                eventHandler.onPermissionDenied();
                                break;
                            case 10016:
                                eventHandler.onConnectionLost();
                                break;
                            case 10017:
                                eventHandler.onMediaStop(event.getPath());
                                break;
                            case 10018:
                                eventHandler.onMediaStart(event.getPath());
                                break;
                            default:
                                break;
                        }
                    } else {
                        BMediaNative.getInstance().callBackMainThread(event.getId(), eventJson);
                    }
                }
            }
        });
    }

    private native void nativeKCSetSdkStatus(int onlineState);

    private native void nativeSetEchoCancellation(boolean enabled);

    private native void nativePostEvent(int eventId, String msg);

    /**
     * Passes the raw level to the VideoManager, then updates the filter parameters, which
     * setBeautifyInter does only while beauty-face-high is the pending filter.
     */
    public void setBeautify(float level) {
        if (videoManager != null) {
            videoManager.setBeautifyLevel(level);
            setBeautifyInter(level);
        }
    }

    /**
     * Enabling selects the beauty-face-high filter that setBeautifyInter requires; disabling
     * returns to Normal. Nothing changes while video is not initialised.
     */
    public void enableBeautify(boolean enable) {
        if (videoManager != null) {
            videoManager.enableBeautify(enable);
            if (enable) {
                setFilter(FilterType.BeautyFaceHigh);
            } else {
                setFilter(FilterType.Normal);
            }
        }
    }

    /**
     * Only stores the flag in this object.
     */
    public void enableFrontOutputMirror(boolean isMirror) {
        this.isMirror = isMirror;
    }

    /**
     * Toggles between front and back cameras and mirrors only while the front one is selected.
     */
    public void switchCamera() {
        if (videoManager != null) {
            isFront = !isFront;
            videoManager.switchCamera(isFront);
            videoManager.setMirror(isFront);
        }
    }

    public boolean enableCameraTorchOn(boolean enabled) {
        boolean result = false;
        if (videoManager != null) {
            result = videoManager.setTorchOn(enabled);
        }
        return result;
    }

    /**
     * The view is cast to SurfaceViewRenderer; returns false while video is not initialised.
     */
    public boolean startMovieVideo(boolean play, SurfaceView surfaceView) {
        boolean result = false;
        if (videoManager != null) {
            result = videoManager.startMovieVideo(play, (SurfaceViewRenderer) surfaceView);
        }
        return result;
    }

    private boolean isBeautifyEnabled() {
        return mNewFilterType == FilterType.BeautyFaceHigh;
    }

    /**
     * Ignored unless beauty-face-high is pending and the input differs from the stored level,
     * compared before clamping. The input is clamped to 0.01..1.0, the first parameter is 6 and
     * the second is 1 + 4 × level, so 0.5 gives 3.0 and 0 becomes 0.01, giving 1.04.
     */
    public void setBeautifyInter(float progress) {
        boolean isBeautifyEnabled = isBeautifyEnabled();
        if (progress != beautifyLevel && isBeautifyEnabled) {
            if (progress < 0.01f) {
                progress = 0.01f;
            } else if (progress > 1.0f) {
                progress = 1.0f;
            }

            beautifyLevel = progress;
            float[] params = new float[2];
            params[0] = 6.0F;
            params[1] = 1.0F + 4.0F * beautifyLevel;
            setNewFilter(FilterType.BeautyFaceHigh, params);
        }
    }

    /**
     * Stores the array reference, not a copy, so passing mCurrentFilterParams makes both pairs
     * share one array.
     */
    private void setNewFilter(FilterType newType, float... newParams) {
        mNewFilterType = newType;
        mNewFilterParams = newParams;
    }

    /**
     * Changes only the pending pair. Normal reuses the current parameters, which may be null; the
     * other types build defaults only when none exist. Example: the first BeautyFaceHigh after
     * initializeVideo creates {1, 3}, and a later BilateralBlur reuses that array instead of {6,
     * 3}.
     */
    public void setFilter(FilterType type) {
        switch (type) {
            case Normal:
                setNewFilter(FilterType.Normal, mCurrentFilterParams);
                break;
            case BilateralBlur:
                if (mCurrentFilterParams == null) {
                    mCurrentFilterParams = new float[2];
                    mCurrentFilterParams[0] = 6.0F;
                    mCurrentFilterParams[1] = 3.0F;
                }
                setNewFilter(FilterType.BilateralBlur, mCurrentFilterParams);
                break;
            case BeautyFace:
                if (mCurrentFilterParams == null) {
                    mCurrentFilterParams = new float[2];
                    mCurrentFilterParams[0] = 6.0F;
                    mCurrentFilterParams[1] = 3.0F;
                }
                setNewFilter(FilterType.BeautyFace, mCurrentFilterParams);
                break;
            case BeautyFaceHigh:
                if (mCurrentFilterParams == null) {
                    mCurrentFilterParams = new float[2];
                    mCurrentFilterParams[0] = 1.0F;
                    mCurrentFilterParams[1] = 3.0F;
                }
                setNewFilter(FilterType.BeautyFaceHigh, mCurrentFilterParams);
                break;

            default:
                setNewFilter(FilterType.Normal, mCurrentFilterParams);
                break;
        }
    }

    /**
     * Forwards straight to native code, whether or not video or audio monitoring is active.
     */
    public void setEchoCancellation(boolean enabled) {
        nativeSetEchoCancellation(enabled);
    }
}
