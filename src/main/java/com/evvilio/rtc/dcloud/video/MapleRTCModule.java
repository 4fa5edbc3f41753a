/*
 * Gives Weex JavaScript access to the RTC engine through a module with no view of its own. Each
 * method forwards its options and callback to the shared MapleRTCManager singleton, and every
 * method is marked to run on the UI thread. initialize is the only method that hands the manager
 * the Weex instance's context. Where the component would pass its host view, calls made here pass
 * null. Event listeners are stored through the manager, and nothing here removes them when the
 * module is destroyed.
 */
package com.evvilio.rtc.dcloud.video;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

public class MapleRTCModule extends WXSDKEngine.DestroyableModule {

    /**
     * Order matters here: init gives the manager the Android context before initialize applies the
     * options and replies through the callback.
     */
    @JSMethod(uiThread = true)
    public void initialize(JSONObject options,JSCallback callback) {
        MapleRTCManager.getInstance().init(mWXSDKInstance.getContext());
        MapleRTCManager.getInstance().initialize(options,callback);
    }

    /**
     * Opens RTCActivity to ask for runtime permissions. The instance's context must be an Activity
     * or the cast throws. No result comes back, because the outcome stays inside RTCActivity.
     */
    @JSMethod(uiThread = true)
    public void checkPermission() {
         Intent intent = new Intent(mWXSDKInstance.getContext(),RTCActivity.class);
         ((Activity)mWXSDKInstance.getContext()).startActivity(intent);
    }

    @JSMethod(uiThread = true)
    public void setChannelProfile(JSONObject options, JSCallback callback){
        MapleRTCManager.getInstance().setChannelProfile(options,callback);
    }

    @JSMethod(uiThread = true)
    public void setVideoConferenceProfile(JSONObject options, JSCallback callback){
        MapleRTCManager.getInstance().setVideoConferenceProfile(options, callback);
    }

    @JSMethod(uiThread = true)
    public void setAudioConferenceProfile(JSONObject options, JSCallback callback){
        MapleRTCManager.getInstance().setAudioConferenceProfile(options, callback);
    }

    @JSMethod(uiThread = true)
    public void setVideoLayout(JSONObject options, JSCallback callback) {
         MapleRTCManager.getInstance().setVideoLayout(options,callback);
    }

    @JSMethod(uiThread = true)
    public void setMediaProfile(JSONObject options, JSCallback callback) {
        MapleRTCManager.getInstance().setMediaProfile(options,callback);
    }

    @JSMethod(uiThread = true)
    public void joinChannel(JSONObject options, JSCallback callback) {
        MapleRTCManager.getInstance().joinChannel(options,callback);
    }

    /**
     * This call has no callback, so JavaScript gets no reply.
     */
    @JSMethod(uiThread = true)
    public void setParameter(JSONObject options) {
        MapleRTCManager.getInstance().setParameter(options);
    }

    /**
     * Passes null as the view, unlike the component's leaveChannel, which passes its host view.
     */
    @JSMethod(uiThread = true)
    public void leaveChannel(JSCallback callback) {
        MapleRTCManager.getInstance().leaveChannel(callback,null);
    }

    @JSMethod(uiThread = true)
    public void setJoinChannelUserId(JSONObject options, JSCallback callback) {
        MapleRTCManager.getInstance().setJoinChannelUserId(options,callback);
    }

    @JSMethod(uiThread = true)
    public void getSdkVersion(JSONObject options, JSCallback callback) {
        MapleRTCManager.getInstance().getSdkVersion(options, callback);
    }

    @JSMethod(uiThread = true)
    public void adjustPlaybackSignalVolume(JSONObject options, JSCallback callback) {
        MapleRTCManager.getInstance().adjustPlaybackSignalVolume(options, callback);
    }

    @JSMethod(uiThread = true)
    public void adjustRecordingSignalVolume(JSONObject options, JSCallback callback) {
        MapleRTCManager.getInstance().adjustRecordingSignalVolume(options, callback);
    }

    @JSMethod(uiThread = true)
    public void muteRemoteAudioStream(JSONObject options, JSCallback callback) {
        MapleRTCManager.getInstance().muteRemoteAudioStream(options, callback);
    }

    @JSMethod(uiThread = true)
    public void muteLocalAudioStream(JSONObject options, JSCallback callback) {
        MapleRTCManager.getInstance().muteLocalAudioStream(options, callback);
    }

    @JSMethod(uiThread = true)
    public void setEnableSpeakerphone(JSONObject options, JSCallback callback) {
        MapleRTCManager.getInstance().setEnableSpeakerphone(options, callback);
    }

    @JSMethod(uiThread = true)
    public void enableAudioVolumeIndication(JSONObject options, JSCallback callback) {
        MapleRTCManager.getInstance().enableAudioVolumeIndication(options, callback);
    }

    /**
     * The preview, camera, beauty and playback calls below repeat the component's methods, so
     * pages can reach them without a video component. The two playback calls that take a view get
     * null here.
     */
    @JSMethod(uiThread = true)
    public void startPreview(JSCallback callback) {
        MapleRTCManager.getInstance().startPreview(callback);
    }

    @JSMethod(uiThread = true)
    public void stopPreview(JSCallback callback) {
        MapleRTCManager.getInstance().stopPreview(callback);
    }

    @JSMethod(uiThread = true)
    public void muteLocalVideoStream(JSONObject options, JSCallback callback) {
        MapleRTCManager.getInstance().muteLocalVideoStream(options, callback);
    }

    @JSMethod(uiThread = true)
    public void switchCamera(JSCallback callback) {
        MapleRTCManager.getInstance().switchCamera(callback);
    }

    @JSMethod(uiThread = true)
    public void setCameraTorchOn(JSONObject options, JSCallback callback) {
        MapleRTCManager.getInstance().setCameraTorchOn(options,callback);
    }

    @JSMethod(uiThread = true)
    public void enableBeautify(JSONObject options, JSCallback callback) {
        MapleRTCManager.getInstance().enableBeautify(options, callback);
    }

    @JSMethod(uiThread = true)
    public void setBeautifyLevel(JSONObject options, JSCallback callback) {
        MapleRTCManager.getInstance().setBeautifyLevel(options, callback);
    }

    @JSMethod(uiThread = true)
    public void enableFrontOutputMirror(JSONObject options, JSCallback callback) {
        MapleRTCManager.getInstance().enableFrontOutputMirror(options, callback);
    }

    @JSMethod(uiThread = true)
    public void startPlayMedia(JSONObject options, JSCallback callback) {
        MapleRTCManager.getInstance().startPlayMedia(options, callback,null);
    }

    @JSMethod(uiThread = true)
    public void stopPlayMedia(JSCallback callback) {
        MapleRTCManager.getInstance().stopPlayMedia(callback,null);
    }

    @JSMethod(uiThread = true)
    public void mutePlayMedia(JSONObject options, JSCallback callback) {
        MapleRTCManager.getInstance().mutePlayMedia(options, callback);
    }

    @JSMethod(uiThread = true)
    public void pausePlayMedia(JSONObject options, JSCallback callback) {
        MapleRTCManager.getInstance().pausePlayMedia(options, callback);
    }

    @JSMethod(uiThread = true)
    public void adjustPlayMediaVolume(JSONObject options, JSCallback callback) {
        MapleRTCManager.getInstance().adjustPlayMediaVolume(options, callback);
    }

    @JSMethod(uiThread = true)
    public void setPlayMediaPosition(JSONObject options, JSCallback callback) {
        MapleRTCManager.getInstance().setPlayMediaPosition(options, callback);
    }

    @JSMethod(uiThread = true)
    public void getPlayMediaTotalDuration(JSCallback callback) {
        MapleRTCManager.getInstance().getPlayMediaTotalDuration(callback);
    }

    @JSMethod(uiThread = true)
    public void getPlayMediaCurrentPosition(JSCallback callback) {
        MapleRTCManager.getInstance().getPlayMediaCurrentPosition(callback);
    }

    /**
     * The JavaScript name addEventListen maps to the manager's addEventListener; the two removal
     * methods below map the same way.
     */
    @JSMethod(uiThread = true)
    public void addEventListen(JSONObject options, JSCallback callback){
        MapleRTCManager.getInstance().addEventListener(options,callback);
    }

    @JSMethod(uiThread = true)
    public void removeEventListen(JSONObject options){
        MapleRTCManager.getInstance().removeEventListener(options);
    }

    @JSMethod(uiThread = true)
    public void removeAllEventListens(){
        MapleRTCManager.getInstance().removeAllEventListeners();
    }

    /**
     * Left empty: destroying the module does not leave the channel, clear listeners or release the
     * singleton manager.
     */
    @Override
    public void destroy() {
    }
}
