/*
 * A FrameLayout with no added behaviour, so its child render views stack on one another in the
 * order they are added.
 */
package com.evvilio.rtc.dcloud.video;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The component's host view: the container that holds the local, remote and media render views.
 */
public class MapleRTCVideoView extends FrameLayout {

    public MapleRTCVideoView(Context context) {
        super(context);
    }
}
