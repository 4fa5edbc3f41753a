/*
 * Bundles the three values passed to setupLocalVideo, setupRemoteVideo and startPlayMedia; its
 * fields are public and can change after construction.
 */
package com.evvilio.rtc.video;

import android.view.SurfaceView;

/**
 * A render view with its render mode and the user whose video it shows; a null view unbinds.
 */
public class BMVideoCanvas {

    public SurfaceView view;
    public int renderMode;
    public String uid;

    public BMVideoCanvas(SurfaceView view, int renderMode, String uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
