/*
 * Puts a native video view on Weex pages as a component. Each instance wraps one MapleRTCVideoView
 * that fills its parent, and keeps the remote user id set through the "uid" property. JavaScript
 * calls and the enableRemoteVideo property are forwarded to the shared MapleRTCManager singleton.
 * State is split: the bound user id lives here, and everything else lives in the manager, which
 * all components and the module share.
 */
package com.evvilio.rtc.dcloud.video;

import android.content.Context;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

public class MapleRTCComponent extends WXComponent<MapleRTCVideoView> {

    /**
     * Remote user bound to this view. It is null until the "uid" property is set, and
     * enableRemoteVideo and getViewBindedUid send whatever value it holds at that moment, null
     * included.
     */
    private String userId;

    public MapleRTCComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    /**
     * Weex calls this to build the host view; getHostView later returns this same view to the
     * manager calls that need one.
     */
    @Override
    public MapleRTCVideoView initComponentHostView(Context context) {
        MapleRTCVideoView view = new MapleRTCVideoView(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layoutParams);
        return view;
    }

    @WXComponentProp(name = "uid")
    public void setUid(String uid) {
        userId = uid;
    }

    /**
     * Both branches build the same three fields, enabled, userId and muted, with opposite flag
     * values. The call order is mirrored: enabling binds the view and then unmutes, disabling
     * mutes and then unbinds.
     */
    @WXComponentProp(name = "enableRemoteVideo")
    public void enableRemoteVideo(boolean enable) {
        if (enable) {
            // For uid "42", {enabled:true, userId:"42", muted:false} goes to setupRemoteVideo with
            // this view, then the same object goes to muteRemoteVideoStream; neither call gets a
            // callback.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("enabled", true);
            jsonObject.put("userId", userId);
            jsonObject.put("muted", false);
            MapleRTCManager.getInstance().setupRemoteVideo(jsonObject, null, getHostView());
            MapleRTCManager.getInstance().muteRemoteVideoStream(jsonObject, null);
        } else {
            // Reverse order: the stream is muted before the view setup receives enabled false.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("enabled", false);
            jsonObject.put("userId", userId);
            jsonObject.put("muted", true);
            MapleRTCManager.getInstance().muteRemoteVideoStream(jsonObject, null);
            MapleRTCManager.getInstance().setupRemoteVideo(jsonObject, null, getHostView());
        }
    }

    /**
     * Hands JavaScript the bound id as {userId: ...}; a null callback makes this a no-op.
     */
    @JSMethod
    public void getViewBindedUid(JSCallback callback) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("userId", userId);
        if (callback != null) {
            callback.invoke(jsonObject);
        }
    }

    /**
     * From here on, each method passes its arguments to the MapleRTCManager method of the same
     * name. Only setupLocalVideo, setupRemoteVideo, setZOrderOnTop, startPlayMedia, stopPlayMedia
     * and leaveChannel also pass this component's host view.
     */
    @JSMethod
    public void setupLocalVideo(JSONObject options, JSCallback callback) {
        MapleRTCManager.getInstance().setupLocalVideo(options, callback, getHostView());
    }

    @JSMethod
    public void setupRemoteVideo(JSONObject options, JSCallback callback) {
        MapleRTCManager.getInstance().setupRemoteVideo(options, callback, getHostView());
    }

    @JSMethod
    public void setZOrderOnTop(JSONObject options, JSCallback callback) {
        MapleRTCManager.getInstance().setZOrderOnTop(options, callback, getHostView());
    }

    @JSMethod(uiThread = true)
    public void switchCamera(JSCallback callback) {
        MapleRTCManager.getInstance().switchCamera(callback);
    }

    @JSMethod(uiThread = true)
    public void setCameraTorchOn(JSONObject options, JSCallback callback) {
        MapleRTCManager.getInstance().setCameraTorchOn(options, callback);
    }

    @JSMethod
    public void startPreview(JSCallback callback) {
        MapleRTCManager.getInstance().startPreview(callback);
    }

    @JSMethod
    public void stopPreview(JSCallback callback) {
        MapleRTCManager.getInstance().stopPreview(callback);
    }

    @JSMethod
    public void muteLocalVideoStream(JSONObject options, JSCallback callback) {
        MapleRTCManager.getInstance().muteLocalVideoStream(options, callback);
    }

    /**
     * This is the same manager call the enableRemoteVideo property makes, but the options come
     * from JavaScript, so their userId need not match this view's uid.
     */
    @JSMethod
    public void muteRemoteVideoStream(JSONObject options, JSCallback callback) {
        MapleRTCManager.getInstance().muteRemoteVideoStream(options, callback);
    }

    @JSMethod
    public void muteRemoteVideoStream2(JSONObject options, JSCallback callback) {
        MapleRTCManager.getInstance().muteRemoteVideoStream2(options, callback);
    }

    @JSMethod
    public void enableBeautify(JSONObject options, JSCallback callback) {
        MapleRTCManager.getInstance().enableBeautify(options, callback);
    }

    @JSMethod
    public void setBeautifyLevel(JSONObject options, JSCallback callback) {
        MapleRTCManager.getInstance().setBeautifyLevel(options, callback);
    }

    @JSMethod
    public void enableFrontOutputMirror(JSONObject options, JSCallback callback) {
        MapleRTCManager.getInstance().enableFrontOutputMirror(options, callback);
    }

    /**
     * Playback gets this view; the module's startPlayMedia passes null instead.
     */
    @JSMethod(uiThread = true)
    public void startPlayMedia(JSONObject options, JSCallback callback) {
        MapleRTCManager.getInstance().startPlayMedia(options, callback, getHostView());
    }

    @JSMethod(uiThread = true)
    public void stopPlayMedia(JSCallback callback) {
        MapleRTCManager.getInstance().stopPlayMedia(callback, getHostView());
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
     * Passes this view, whereas MapleRTCModule.leaveChannel passes null.
     */
    @JSMethod(uiThread = true)
    public void leaveChannel(JSCallback callback) {
        MapleRTCManager.getInstance().leaveChannel(callback, getHostView());
    }

    /**
     * The three lifecycle overrides only call the superclass, so the manager gets no resume, pause
     * or destroy signal from this component.
     */
    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
    }

}
