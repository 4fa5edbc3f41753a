/*
 * Bridges a Weex JavaScript caller to a BMediaKit real-time audio and video engine. Most public
 * methods read named fields from a JSONObject, turn profile names into engine integer codes, call
 * the engine, and reply through a JSCallback with a true/false status. The single shared instance
 * holds the engine, the current user id, the SurfaceViews it has added to a caller-supplied
 * FrameLayout, and a map of named listeners that the engine's event handler fans out to. init must
 * run before initialize, because the engine is created from the stored context. initialize must
 * run before any method that uses the listener or view maps, since those maps are only created
 * there.
 */
package com.evvilio.rtc.dcloud.video;

import android.content.Context;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.evvilio.rtc.BMediaKit;
import com.evvilio.rtc.IBMediaEventHandler;
import com.evvilio.rtc.video.BMVideoCanvas;
import com.taobao.weex.bridge.JSCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapleRTCManager {
    private static MapleRTCManager instance;

    /**
     * Lazily creates the one shared instance; the null check is repeated inside the class lock so
     * a thread that waited on the lock does not build a second instance.
     */
    public static MapleRTCManager getInstance() {
        if (instance == null) {
            synchronized (MapleRTCManager.class) {
                if (instance == null) {
                    instance = new MapleRTCManager();
                }
            }
        }
        return instance;
    }

    /**
     * Audio profile names accepted from the caller; setMediaProfile maps voiceStandard,
     * voiceHighQuality, musicStandard and musicHighQuality to engine codes 1, 2, 3 and 4.
     */
    public static final String AUDIO_PROFILE_MUSIC_STANDARD = "musicStandard";
    public static final String AUDIO_PROFILE_MUSIC_HIGH_QUALITY = "musicHighQuality";
    public static final String AUDIO_PROFILE_VOICE_STANDARD = "voiceStandard";
    public static final String AUDIO_PROFILE_VOICE_HIGH_QUALITY = "voiceHighQuality";

    /**
     * Channel profile names; setChannelProfile maps voiceOnly, voiceAndVideo and liveLook to codes
     * 0, 1 and 2.
     */
    public static final String CHANNEL_PROFILE_VOICE_ONLY = "voiceOnly";
    public static final String CHANNEL_PROFILE_VOICE_VIDEO = "voiceAndVideo";
    public static final String CHANNEL_PROFILE_LIVE_LOOK = "liveLook";

    /**
     * Video profile names; setMediaProfile maps 240P, 360P and 480P to codes 20, 30 and 40.
     */
    public static final String VIDEO_PROFILE_240P = "240P";
    public static final String VIDEO_PROFILE_360P = "360P";
    public static final String VIDEO_PROFILE_480P = "480P";

    /**
     * Conference profile names; both setVideoConferenceProfile and setAudioConferenceProfile map
     * normal, sfu and mcu to codes 1, 2 and 3.
     */
    public static final String VIDEO_CONFERENCE_PROFILE_NORMAL = "normal";
    public static final String VIDEO_CONFERENCE_PROFILE_SFU = "sfu";
    public static final String VIDEO_CONFERENCE_PROFILE_MCU = "mcu";

    private static final String MODULE_NAME = "mapleRTC";

    /**
     * Set by init and handed to BMediaKit.create, so init has to come before initialize or
     * getBMediaKit.
     */
    private Context mContext = null;

    /**
     * Stays null until initialize or getBMediaKit runs with a non-empty appId; while it is null,
     * most methods skip the engine call and send no callback at all.
     */
    private BMediaKit mBMEngine;

    /**
     * Key of the application id in the initialize parameters.
     */
    private static final String APPID = "appId";
    /**
     * Render view for media playback, created by startPlayMedia and dropped by stopPlayMedia or
     * cleanSurfaceViews; it is kept out of both view maps.
     */
    private SurfaceView mediaSurfaceView;
    /**
     * Local camera view; setupLocalVideo also registers it in mSurfaceViewMap under ownUid, so
     * setZOrderOnTop can find it.
     */
    private SurfaceView localSurfaceView;

    public void init(Context context) {
        mContext = context;
    }

    /**
     * Creates the engine on first use from the stored appId. Because appId starts empty, this
     * returns null until initialize has stored a non-empty id.
     */
    public BMediaKit getBMediaKit() {
        if (mBMEngine == null) {
            if (appId != null && appId.length() > 0) {
                mBMEngine = BMediaKit.create(mContext, appId, mRtcEventHandler);
            }
        }
        return mBMEngine;
    }

    /**
     * Filled from the initialize parameters and reused by getBMediaKit.
     */
    private String appId = "";

    /**
     * Creates a new engine whenever appId is non-empty, even if one already exists. Status true is
     * reported when an engine exists afterwards, including one left from an earlier call. If there
     * is none, the callback is never invoked.
     */
    public void initialize(JSONObject params, JSCallback callback) {
        // Each call builds fresh maps, so listeners and view references from earlier calls are
        // forgotten, although views already added to a container stay attached.
        mEventMap = new HashMap<>();
        mRemoteSurfaceViewMap = new HashMap<>();
        mSurfaceViewMap = new HashMap<>();


        appId = params.getString(APPID);
        if (appId != null && appId.length() > 0) {
            mBMEngine = BMediaKit.create(mContext, appId, mRtcEventHandler);
        }

        if (mBMEngine != null) {
            sendCallback(callback, 1, true);
        }
    }

    /**
     * Requires a profile string. An unknown name reports status false without touching the engine,
     * and a known one is sent as its integer code.
     */
    public void setChannelProfile(JSONObject params, JSCallback callback) {
        String profile = params.getString("profile");
        int profile_int = 0;
        if (profile.equals(CHANNEL_PROFILE_VOICE_ONLY)) {
            profile_int = 0;
        } else if (profile.equals(CHANNEL_PROFILE_VOICE_VIDEO)) {
            profile_int = 1;
        } else if (profile.equals(CHANNEL_PROFILE_LIVE_LOOK)) {
            profile_int = 2;
        } else {
            sendCallback(callback, 0, true);
            return;
        }

        // Starts at 0 so that a missing engine is reported as status false; sendCallback treats
        // only 1 as success.
        int ret = 0;
        if (mBMEngine != null) {
            ret = mBMEngine.setChannelProfile(profile_int);
        }

        sendCallback(callback,ret,true);

    }

    public void setVideoConferenceProfile(JSONObject params, JSCallback callback) {
        String profile = params.getString("profile");
        int profile_int = 0;
        if (profile.equals(VIDEO_CONFERENCE_PROFILE_NORMAL)) {
            profile_int = 1;
        } else if (profile.equals(VIDEO_CONFERENCE_PROFILE_SFU)) {
            profile_int = 2;
        } else if (profile.equals(VIDEO_CONFERENCE_PROFILE_MCU)) {
            profile_int = 3;
        } else {
            sendCallback(callback, 0, true);
            return;
        }

        int ret = 0;
        if (mBMEngine != null) {
            ret = mBMEngine.setVideoConferenceProfile(profile_int);
        }

        sendCallback(callback,ret,true);

    }

    /**
     * Uses the same three names and codes as setVideoConferenceProfile, but hands the code to the
     * engine's audio call.
     */
    public void setAudioConferenceProfile(JSONObject params, JSCallback callback) {
        String profile = params.getString("profile");
        int profile_int = 0;
        if (profile.equals(VIDEO_CONFERENCE_PROFILE_NORMAL)) {
            profile_int = 1;
        } else if (profile.equals(VIDEO_CONFERENCE_PROFILE_SFU)) {
            profile_int = 2;
        } else if (profile.equals(VIDEO_CONFERENCE_PROFILE_MCU)) {
            profile_int = 3;
        } else {
            sendCallback(callback, 0, true);
            return;
        }

        int ret = 0;
        if (mBMEngine != null) {
            ret = mBMEngine.setAudioConferenceProfile(profile_int);
        }

        sendCallback(callback,ret,true);

    }

    /**
     * Passes value through only when it is between 1 and 6 inclusive. For example, 7, or a missing
     * key (which fastjson getIntValue reads as 0), reports status false.
     */
    public void setVideoLayout(JSONObject params, JSCallback callback) {
        int layout = params.getIntValue("value");
        if (layout >= 1 && layout <= 6) {
            int ret = 0;
            if (mBMEngine != null) {
                ret = mBMEngine.setVideoLayout(layout);
            }

            sendCallback(callback,ret,true);
        }else{

            sendCallback(callback, 0,true);
        }

    }

    /**
     * The two names are mapped independently, and one left unmatched is sent as -1 when the other
     * did match. For example, musicStandard with 720P calls setMediaProfile(3, -1). When both are
     * unmatched, status false is reported. Both strings must be present.
     */
    public void setMediaProfile(JSONObject params, JSCallback callback) {
        String audioProfile = params.getString("audioProfile");
        String videoProfile = params.getString("videoProfile");
        int profile_audio = -1;
        int profile_video = -1;
        if (audioProfile.equals(AUDIO_PROFILE_VOICE_STANDARD)) {
            profile_audio = 1;
        } else if (audioProfile.equals(AUDIO_PROFILE_VOICE_HIGH_QUALITY)) {
            profile_audio = 2;
        } else if (audioProfile.equals(AUDIO_PROFILE_MUSIC_STANDARD)) {
            profile_audio = 3;
        } else if (audioProfile.equals(AUDIO_PROFILE_MUSIC_HIGH_QUALITY)) {
            profile_audio = 4;
        }

        if (videoProfile.equals(VIDEO_PROFILE_240P)) {
            profile_video = 20;
        } else if (videoProfile.equals(VIDEO_PROFILE_360P)) {
            profile_video = 30;
        } else if (videoProfile.equals(VIDEO_PROFILE_480P)) {
            profile_video = 40;
        }
        if (profile_audio != -1 || profile_video != -1) {
            int ret = 0;
            if (mBMEngine != null) {
                ret = mBMEngine.setMediaProfile(profile_audio, profile_video);
            }
            sendCallback(callback, ret, true);
            return;
        }
        sendCallback(callback, 0, true);

    }

    /**
     * Gives no reply of any kind; an empty key or value, or a missing engine, silently skips the
     * call.
     */
    public void setParameter(JSONObject params) {
        String key = params.getString("key");
        String value = params.getString("value");
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        if (mBMEngine != null) {
            mBMEngine.setParameter(key, value);
        }

    }

    /**
     * Current user id, set by setJoinChannelUserId and joinChannel. It is the uid on the local and
     * media canvases and the key of the local view in mSurfaceViewMap.
     */
    private String ownUid;
    /**
     * ownUid is overwritten before the emptiness check, so an empty userId still clears the stored
     * id and returns without a reply.
     */
    public void setJoinChannelUserId(JSONObject params, JSCallback callback) {
        ownUid = params.getString("userId");
        if (TextUtils.isEmpty(ownUid)) {
            return;
        }
        if (mBMEngine != null) {
            int ret = mBMEngine.setJoinChannelUserId(ownUid);
            sendCallback(callback, ret, true);
        }

    }

    /**
     * enableMic defaults to true when the key is absent. An empty channel or user id reports
     * status false without calling the engine, but by then ownUid has already been replaced.
     */
    public void joinChannel(JSONObject params, JSCallback callback) {
        String channelId = params.getString("channelId");
        ownUid = params.getString("userId");
        boolean enable = true;
        if (params.containsKey("enableMic")) {
            enable = params.getBoolean("enableMic");
        }
        if (TextUtils.isEmpty(channelId) || TextUtils.isEmpty(ownUid)) {
            sendCallback(callback, 0, true);
            return;
        }
        int ret = 0;
        if (mBMEngine != null) {
            ret = mBMEngine.joinChannel(channelId, ownUid, enable);

        }
        sendCallback(callback, ret, true);

    }

    /**
     * The engine leaves first, then the views are removed when a container is given. Without an
     * engine, nothing happens and no reply is sent.
     */
    public void leaveChannel(JSCallback callback,FrameLayout flContainer) {
        if (mBMEngine != null) {
            int ret = mBMEngine.leaveChannel();
            if(flContainer != null){
                cleanSurfaceViews(flContainer);
            }
            sendCallback(callback, ret, true);
        }
    }


    /**
     * The version is a static engine value, but it is still reported only once an engine exists.
     * The reply carries {"version": n} rather than a status.
     */
    public void getSdkVersion(JSONObject params,JSCallback callback) {
        if(mBMEngine != null){
            int version = BMediaKit.getSdkVersion();
            sendVersionCallback(callback, version, true);
        }

    }

    /**
     * The volume is forwarded unchanged; a missing key reads as 0.
     */
    public void adjustPlaybackSignalVolume(JSONObject params,JSCallback callback) {
        int volume = params.getIntValue("volume");
        if(mBMEngine != null){
            int ret = mBMEngine.adjustPlaybackSignalVolume(volume);
            sendCallback(callback, ret, true);
        }
    }

    public void adjustRecordingSignalVolume(JSONObject params,JSCallback callback) {
        int volume = params.getIntValue("volume");
        if(mBMEngine != null){
            int ret = mBMEngine.adjustRecordingSignalVolume(volume);
            sendCallback(callback, ret, true);
        }
    }

    /**
     * Forwards userId, which may be null, and muted, which defaults to false when absent. The
     * argument order here is (uid, muted), while muteRemoteVideoStream takes (muted, uid).
     */
    public void muteRemoteAudioStream(JSONObject params,JSCallback callback) {
        String uid = params.getString("userId");
        boolean muted = params.getBooleanValue("muted");
        if(mBMEngine != null){
            int ret = mBMEngine.muteRemoteAudioStream(uid,muted);
            sendCallback(callback, ret, true);
        }

    }

    public void muteLocalAudioStream(JSONObject params,JSCallback callback) {
        boolean muted = params.getBooleanValue("muted");
        if(mBMEngine != null){
            int ret = mBMEngine.muteLocalAudioStream(muted);
            sendCallback(callback, ret, true);
        }

    }

    public void setEnableSpeakerphone(JSONObject params,JSCallback callback) {
        boolean enabled = params.getBooleanValue("enabled");
        if(mBMEngine != null){
            int ret = mBMEngine.setEnableSpeakerphone(enabled);
            sendCallback(callback, ret, true);
        }
    }

    /**
     * The interval is forwarded unchanged; a missing key reads as 0.
     */
    public void enableAudioVolumeIndication(JSONObject params, JSCallback callback) {
        int interval = params.getIntValue("interval");
        if (mBMEngine != null) {
            int ret = mBMEngine.enableAudioVolumeIndication(interval);
            sendCallback(callback, ret, true);
        }
    }

    /**
     * Detaches the local, media and remote views from the container and empties both maps.
     * leaveChannel runs this only after the engine call.
     */
    private void cleanSurfaceViews(FrameLayout flContainer){
        if(localSurfaceView != null){
            flContainer.removeView(localSurfaceView);
            localSurfaceView = null;
        }
        if(mediaSurfaceView != null){
            flContainer.removeView(mediaSurfaceView);
            mediaSurfaceView = null;
        }
        // Remote views are removed one by one before the map is cleared, because they are tracked
        // only in the map and would otherwise stay attached.
        for(Map.Entry<String,SurfaceView> entry : mRemoteSurfaceViewMap.entrySet()){
            SurfaceView surfaceView = entry.getValue();
            if(surfaceView != null){
                flContainer.removeView(surfaceView);
            }
        }
        mRemoteSurfaceViewMap.clear();
        mSurfaceViewMap.clear();
    }

    /**
     * Dereferences the engine directly, so it must exist, and ownUid should already be set because
     * it keys the view. Disabling when no local view exists does nothing and sends no reply.
     */
    public void setupLocalVideo(JSONObject params, JSCallback callback,FrameLayout flContainer) {
        boolean enabled = params.getBooleanValue("enabled");
        if (enabled == true) {
            // A view from an earlier enable is detached; the new canvas rebinds the engine.
            if (localSurfaceView != null) {
                flContainer.removeView(localSurfaceView);
            }
            // Media overlay z-order places the surface above the window's normal surface, and the
            // translucent format lets transparent pixels show the views beneath it; the remote and
            // media views are set up the same way.
            localSurfaceView = mBMEngine.createRenderView();
            localSurfaceView.setZOrderMediaOverlay(true);
            localSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            flContainer.addView(localSurfaceView, lp1);
            // The same constant 1 is passed on every BMVideoCanvas this class builds.
            int ret = mBMEngine.setupLocalVideo(new BMVideoCanvas(localSurfaceView, 1, ownUid));
            mSurfaceViewMap.put(ownUid, localSurfaceView);
            sendCallback(callback, ret, true);
        } else {
            if (localSurfaceView != null) {
                flContainer.removeView(localSurfaceView);
                // A canvas with a null view unbinds the engine from the removed surface.
                int ret = mBMEngine.setupLocalVideo(new BMVideoCanvas(null, 1, ownUid));
                mSurfaceViewMap.remove(ownUid);
                localSurfaceView = null;
                sendCallback(callback, ret, true);
            }

        }
    }

    /**
     * Remote uid mapped to its view; every entry is also in mSurfaceViewMap.
     */
    private Map<String, SurfaceView> mRemoteSurfaceViewMap;

    /**
     * Without an engine it returns silently. When enabled is false or userId is missing, it takes
     * the removal path, which replies only if a view was registered for that uid.
     */
    public void setupRemoteVideo(JSONObject params, JSCallback callback, FrameLayout flContainer) {
        if (mBMEngine == null) {
            return;
        }
        boolean enabled = params.getBooleanValue("enabled");
        String uid = params.getString("userId");
        if (enabled == true && uid != null) {
            // Drop any existing view for this user before creating a new one
            SurfaceView remote_surfaceView = mRemoteSurfaceViewMap.get(uid);
            if (remote_surfaceView != null) {
                flContainer.removeView(remote_surfaceView);
                // The old view's canvas is unbound before the new one is bound, so the engine
                // never keeps rendering into a detached surface.
                mBMEngine.setupRemoteVideo(new BMVideoCanvas(null, 1, uid));
                mRemoteSurfaceViewMap.remove(uid);
            }

            remote_surfaceView = mBMEngine.createRenderView();
            remote_surfaceView.setZOrderMediaOverlay(true);
            remote_surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            flContainer.addView(remote_surfaceView, lp1);
            int ret = mBMEngine.setupRemoteVideo(new BMVideoCanvas(remote_surfaceView, 1, uid));

            // The view goes into both maps, so cleanSurfaceViews can remove it and setZOrderOnTop
            // can reorder it.
            mRemoteSurfaceViewMap.put(uid, remote_surfaceView);
            mSurfaceViewMap.put(uid, remote_surfaceView);


            sendCallback(callback, ret, true);
        } else {
            SurfaceView remote_surfaceView = mRemoteSurfaceViewMap.get(uid);
            if (remote_surfaceView != null) {
                flContainer.removeView(remote_surfaceView);
                int ret = mBMEngine.setupRemoteVideo(new BMVideoCanvas(null, 1, uid));
                mRemoteSurfaceViewMap.remove(uid);
                mSurfaceViewMap.remove(uid);
                sendCallback(callback, ret, true);
            }

        }

    }

    /**
     * Every reorderable view keyed by user id: the local view under ownUid and each remote view
     * under its uid.
     */
    private Map<String, SurfaceView> mSurfaceViewMap;

    /**
     * Reads the id from the uid key, not userId. An unknown uid sends no reply; a known one always
     * reports status true. The view is detached before its layer changes and added back
     * afterwards, which also puts it in the container's last child slot.
     */
    public void setZOrderOnTop(JSONObject params, JSCallback callback, FrameLayout flContainer) {
        String uid = params.getString("uid");
        SurfaceView surfaceView = mSurfaceViewMap.get(uid);
        boolean enabled = params.getBooleanValue("enabled");
        if (surfaceView != null) {
            flContainer.removeView(surfaceView);
            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Each call sets the same layer, so only one is made: on top, or back to the media
            // overlay that every view is created with.
            if (enabled) {
                surfaceView.setZOrderOnTop(true);
            } else {
                surfaceView.setZOrderMediaOverlay(true);
            }
            flContainer.addView(surfaceView, lp1);
            sendCallback(callback, 1, true);

        }
    }

    /**
     * Forwarded engine call; there is no reply without an engine, which is also true of
     * stopPreview, switchCamera and the other forwarding methods below.
     */
    public void startPreview(JSCallback callback) {
        if(mBMEngine != null){
            int ret = mBMEngine.startPreview();
            sendCallback(callback,ret,true);
        }
    }

    public void stopPreview(JSCallback callback) {
        if(mBMEngine != null){
            int ret = mBMEngine.stopPreview();
            sendCallback(callback,ret,true);
        }
    }

    public void muteLocalVideoStream(JSONObject params,JSCallback callback) {
        boolean muted = params.getBooleanValue("muted");
        if(mBMEngine != null){
            int ret = mBMEngine.muteLocalVideoStream(muted);
            sendCallback(callback,ret,true);
        }
    }

    public void switchCamera(JSCallback callback) {
        if(mBMEngine != null){
            int ret = mBMEngine.switchCamera();
            sendCallback(callback,ret,true);
        }
    }

    public void setCameraTorchOn(JSONObject params,JSCallback callback) {
        boolean enable = params.getBooleanValue("enabled");
        if(mBMEngine != null){
            int ret = mBMEngine.enableCameraTorchOn(enable);
            sendCallback(callback,ret,true);
        }
    }

    /**
     * Passes (muted, uid), the reverse of muteRemoteAudioStream; userId may be null.
     */
    public void muteRemoteVideoStream(JSONObject params,JSCallback callback) {
        String uid = params.getString("userId");
        boolean muted = params.getBooleanValue("muted");
        if(mBMEngine != null){
            int ret = mBMEngine.muteRemoteVideoStream(muted,uid);
            sendCallback(callback,ret,true);
        }
    }

    /**
     * Same argument reading and order as muteRemoteVideoStream, but it calls the engine's
     * muteRemoteVideoStream2.
     */
    public void muteRemoteVideoStream2(JSONObject params,JSCallback callback) {
        String uid = params.getString("userId");
        boolean muted = params.getBooleanValue("muted");
        if(mBMEngine != null){
            int ret = mBMEngine.muteRemoteVideoStream2(muted,uid);
            sendCallback(callback,ret,true);
        }
    }

    public void enableBeautify(JSONObject params,JSCallback callback) {
        boolean enable = params.getBooleanValue("enabled");
        if(mBMEngine != null){
            int ret = mBMEngine.enableBeautify(enable);
            sendCallback(callback,ret,true);
        }
    }

    /**
     * The JSON double is narrowed to float for the engine; a missing key reads as 0.
     */
    public void setBeautifyLevel(JSONObject params,JSCallback callback) {
        double level = params.getDoubleValue("level");
        if(mBMEngine != null){
            int ret = mBMEngine.setBeautifyLevel((float) level);
            sendCallback(callback,ret,true);
        }

    }

    public void enableFrontOutputMirror(JSONObject params,JSCallback callback) {
        boolean enable = params.getBooleanValue("enabled");
        if(mBMEngine != null){
            int ret = mBMEngine.enableFrontOutputMirror(enable);
            sendCallback(callback,ret,true);
        }

    }

    /**
     * The type field is passed as the engine's second argument and cycle as its third, both
     * reading 0 when absent. When a container is given, the engine is dereferenced before the null
     * check below, so it must already exist.
     */
    public void startPlayMedia(JSONObject params,JSCallback callback,FrameLayout flContainer) {
        String path = params.getString("path");
        int times = params.getIntValue("type");
        int interval = params.getIntValue("cycle");

        // A fresh media view is attached only when a container is given, in place of an earlier
        // one. Without one, any earlier media view reference is dropped and playback gets a null
        // canvas.
        if(flContainer != null){
            if(mediaSurfaceView != null){
                flContainer.removeView(mediaSurfaceView);
            }
            FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mediaSurfaceView = mBMEngine.createRenderView();
            mediaSurfaceView.setZOrderMediaOverlay(true);
            mediaSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            flContainer.addView(mediaSurfaceView, lp1);
        }else{
            if(mediaSurfaceView != null &&  flContainer != null){
                flContainer.removeView(mediaSurfaceView);
            }
            mediaSurfaceView = null;

        }

        if(mBMEngine != null){
            // A canvas is built only around an existing media view and uses ownUid; otherwise
            // playback is started with a null canvas.
            int ret = mBMEngine.startPlayMedia(path, times, interval,mediaSurfaceView != null ? new BMVideoCanvas(mediaSurfaceView, 1, ownUid):null);
            sendCallback(callback,ret,true);
        }
    }

    /**
     * Stops playback and then drops the media view reference. The view is removed from the
     * container only when one is given; without one, it stays attached.
     */
    public void stopPlayMedia(JSCallback callback,FrameLayout flContainer) {
       if(mBMEngine != null){
           int ret = mBMEngine.stopPlayMedia();
           if(mediaSurfaceView != null &&  flContainer != null){
               flContainer.removeView(mediaSurfaceView);
           }
           mediaSurfaceView = null;

           sendCallback(callback,ret,true);
       }
    }

    /**
     * muted defaults to false when absent.
     */
    public void mutePlayMedia(JSONObject params,JSCallback callback) {
        boolean mute = params.getBooleanValue("muted");
        if(mBMEngine != null){
            int ret = mBMEngine.mutePlayMedia(mute);
            sendCallback(callback,ret,true);
        }
    }

    /**
     * paused defaults to false when absent, so a bare call resumes.
     */
    public void pausePlayMedia(JSONObject params,JSCallback callback) {
        boolean paused = params.getBooleanValue("paused");
        if(mBMEngine != null){
            int ret = mBMEngine.pausePlayMedia(paused);
            sendCallback(callback,ret,true);
        }
    }

    public void adjustPlayMediaVolume(JSONObject params,JSCallback callback) {
        int volume = params.getIntValue("volume");
        if(mBMEngine != null){
            int ret = mBMEngine.adjustPlayMediaVolume(volume);
            sendCallback(callback,ret,true);
        }

    }

    /**
     * The position is forwarded unchanged in whatever unit the engine uses.
     */
    public void setPlayMediaPosition(JSONObject params,JSCallback callback) {
        int position = params.getIntValue("position");
        if(mBMEngine != null){
            int ret = mBMEngine.setPlayMediaPosition(position);
            sendCallback(callback,ret,true);
        }
    }

    /**
     * Replies with {"duration": n} straight from the engine rather than a status, and sends no
     * reply without an engine.
     */
    public void getPlayMediaTotalDuration(JSCallback callback) {
        if(mBMEngine != null){
            int duration = mBMEngine.getPlayMediaTotalDuration();

            JSONObject object = new JSONObject();
            try {
                object.put("duration", duration);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (callback != null) {
                callback.invoke(object);
            }
        }

    }

    /**
     * Like getPlayMediaTotalDuration, but the reply is {"position": n}.
     */
    public void getPlayMediaCurrentPosition(JSCallback callback) {
        if(mBMEngine != null){

            int position = mBMEngine.getPlayMediaCurrentPosition();

            JSONObject object = new JSONObject();
            try {
                object.put("position", position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (callback != null) {
                callback.invoke(object);
            }
        }

    }

    /**
     * Turns an engine result into {"status": bool}, where only 1 counts as success. For example,
     * 0, -1 and 2 all give false. Every caller in this class passes once as true, so each reply
     * uses the one-shot invoke, unlike event dispatch, which keeps callbacks alive.
     */
    private static void sendCallback(JSCallback callback, int result, boolean once) {
        JSONObject object = new JSONObject();
        boolean status = false;
        if(result == 1){
            status = true;
        }
        try {
            object.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (callback != null) { // the callback interface
           if(once){
               callback.invoke(object);
           }else{
               callback.invokeAndKeepAlive(object);
           }

        }
    }
    /**
     * Sends the raw number under version instead of mapping it to a status.
     */
    private static void sendVersionCallback(JSCallback callback, int result, boolean once) {
        JSONObject object = new JSONObject();
        try {
            object.put("version", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (callback != null) { // the callback interface
            if(once){
                callback.invoke(object);
            }else{
                callback.invokeAndKeepAlive(object);
            }

        }
    }

    /**
     * Event name mapped to its listeners in registration order; it is null until initialize runs.
     */
    private Map<String, List<JSCallback>> mEventMap;

    /**
     * Duplicates are kept, so registering the same callback twice makes it fire twice per event. A
     * name with no list yet gets a new one.
     */
    public void addEventListener(JSONObject params,JSCallback callback) {
        String event = params.getString("name");
        if (TextUtils.isEmpty(event)) {
            return;
        }
        List<JSCallback> callbackList = mEventMap.get(event);
        if (callbackList == null) {
            callbackList = new ArrayList<>();
            mEventMap.put(event, callbackList);
        }
        callbackList.add(callback);
    }

    /**
     * Removes every listener under the name at once; a single callback cannot be removed on its
     * own.
     */
    public void removeEventListener(JSONObject params) {
        String name = params.getString("name");
        if (TextUtils.isEmpty(name)) {
            return;
        }
        mEventMap.remove(name);
    }

    public void removeAllEventListeners() {
        mEventMap.clear();
    }

    /**
     * Uses invokeAndKeepAlive so a listener can keep receiving later events. An event with no
     * registered listeners is dropped.
     */
    private void dispatchEvent(String eventName, JSONObject args) {
        List<JSCallback> callbackList = mEventMap.get(eventName);
        if (callbackList == null) {
            return;
        }
        for (JSCallback callback : callbackList) {
            callback.invokeAndKeepAlive(args);
        }
    }

    /**
     * Handed to every BMediaKit.create. Each override packs its arguments under fixed keys and
     * dispatches them to a fixed listener name. For example, onJoinChannelSuccess("room1", "u7")
     * sends {"channelId":"room1","uid":"u7"} to joinChannelSuccessListener.
     */
    private final IBMediaEventHandler mRtcEventHandler = new IBMediaEventHandler() {
        @Override
        public void onJoinChannelSuccess(String channel, String uid) {
            JSONObject object = new JSONObject();
            try {
                object.put("channelId", channel);
                object.put("uid", uid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dispatchEvent("joinChannelSuccessListener",object);
        }

        @Override
        public void onJoinChannelFailed(int error) {
            JSONObject object = new JSONObject();
            try {
                object.put("reason", error);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dispatchEvent("joinChannelFailedListener",object);
        }

        @Override
        public void onConnectionLost() {
            // No arguments are packed, so listeners receive null.
            dispatchEvent("connectionLostListener",null);
        }

        @Override
        public void onLeaveChannel(int error) {
            JSONObject object = new JSONObject();
            try {
                object.put("reason", error);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dispatchEvent("leaveChannelListener",object);
        }

        @Override
        public void onForceKickOutChannel(int reason) {
            JSONObject object = new JSONObject();
            try {
                object.put("reason", reason);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dispatchEvent("forceKickOutChannelListener",object);
        }

        @Override
        public void onFirstRemoteVideoFrameSizeChanged(String uid, int width, int height) {
            JSONObject object = new JSONObject();
            try {
                object.put("uid", uid);
                object.put("width", width);
                object.put("height", height);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dispatchEvent("firstRemoteVideoFrameSizeChangedListener",object);
        }

        @Override
        public void onAudioVolumeIndication(String userStatus_list, int totalVolume) {
            JSONObject object = new JSONObject();
            try {
                object.put("totalVolume", totalVolume);
                // The engine's user status string is forwarded as volumeInfo without being parsed.
                object.put("volumeInfo", userStatus_list);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dispatchEvent("audioVolumeIndicationListener",object);
        }


        @Override
        public void onUserJoinedNotice(List<String> uids) {
            // convert only retypes the list so the JSONArray constructor that takes List<Object>
            // accepts it. Listeners receive {"uids": [...]}.
            JSONArray array = new JSONArray(convert(uids));
            JSONObject object = new JSONObject();
            try {
                object.put("uids",array);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            dispatchEvent("userJoinedNoticeListener",object);
        }

        @Override
        public void onUserOfflineNotice(List<String> uids) {
            JSONArray array = new JSONArray(convert(uids));
            JSONObject object = new JSONObject();
            try {
                object.put("uids",array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dispatchEvent("userOfflineNoticeListener",object);
        }

        @Override
        public void onMediaStop(String path) {
            JSONObject object = new JSONObject();
            try {
                object.put("path", path);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dispatchEvent("mediaStopListener",object);
        }

        @Override
        public void onWarning(int warn) {
            JSONObject object = new JSONObject();
            try {
                object.put("warn", warn);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dispatchEvent("warningListener",object);
        }

        @Override
        public void onError(int error) {
            JSONObject object = new JSONObject();
            try {
                object.put("error", error);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dispatchEvent("errorListener",object);
        }
    };

    @SuppressWarnings("unchecked")
    private static List<Object> convert(List oriArr) {
        return oriArr;
    }
}
