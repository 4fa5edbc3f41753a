/*
 * Tests the video view component, built by PluginHost, call by call after a channel has been
 * joined. Each test sends component calls and checks the status they answer and the host view's
 * children. It also checks state recorded by BMediaNative and the shadow camera. Together the
 * tests show that repeated set-up calls replace views rather than add them, and that disabling a
 * video removes and unbinds its view. They also show that calls naming a user with no view answer
 * nothing.
 */
package com.evvilio.rtc.dcloud.video;

import android.view.SurfaceView;
import android.view.View;

import com.evvilio.rtc.internal.BMediaNative;
import com.evvilio.rtc.video.VideoManagerTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The video view component's jobs, from a JavaScript call to its callback and its host view.
 */
public class ComponentJobsTest extends PluginHost {

    @Before
    public void initializeAndJoin() {
        // The shadow cameras are added first, so the later preview and camera switch find them.
        VideoManagerTest.addCameras();
        initialize();
        grant(JOIN_PERMISSIONS);
        module.joinChannel(options("channelId", "room", "userId", "alice"), null);
        // Runs the join's queued main-looper work before each test begins.
        idle();
    }

    @Test
    public void localVideoAddsItsViewAndPreviews() {
        MapleRTCVideoView host = component.getHostView();
        assertStatus(true, call(component, "setupLocalVideo", options("enabled", true)));
        assertStatus(true, call(component, "setupLocalVideo", options("enabled", true)));
        // Enabling local video twice still leaves only one view.
        assertEquals(1, host.getChildCount());
        Calls started = new Calls();
        component.startPreview(started);
        assertStatus(true, started);
        Calls stopped = new Calls();
        component.stopPreview(stopped);
        assertStatus(true, stopped);

        SurfaceView local = (SurfaceView) host.getChildAt(0);
        // The sub-layer at creation, kept to show that turning z-order on and then off returns the
        // view to it.
        Object created = ReflectionHelpers.getField(local, "mRequestedSubLayer");
        assertStatus(true, call(component, "setZOrderOnTop", options("uid", "alice", "enabled", true)));
        assertTrue(local.isZOrderedOnTop());
        assertStatus(true, call(component, "setZOrderOnTop", options("uid", "alice", "enabled", false)));
        assertEquals(created, ReflectionHelpers.getField(local, "mRequestedSubLayer"));
        // A uid with no view gets no answer at all, rather than a false status.
        assertTrue(call(component, "setZOrderOnTop", options("uid", "nobody", "enabled", true)).answers.isEmpty());
        assertStatus(true, call(component, "setupLocalVideo", options("enabled", false)));
        assertEquals(0, host.getChildCount());
        // After local video is disabled, alice has no view, so the call answers nothing and adds
        // no view back.
        assertTrue(call(component, "setZOrderOnTop", options("uid", "alice", "enabled", true)).answers.isEmpty());
        assertEquals(0, host.getChildCount());
    }

    @Test
    public void remoteVideoBindsAndReplacesItsView() {
        MapleRTCVideoView host = component.getHostView();
        assertStatus(true, call(component, "setupRemoteVideo", options("enabled", true, "userId", "bob")));
        View first = host.getChildAt(0);
        assertStatus(true, call(component, "setupRemoteVideo", options("enabled", true, "userId", "bob")));
        assertEquals(1, host.getChildCount());
        // A second set-up for bob replaces his view with a new one instead of adding another.
        assertNotSame(first, host.getChildAt(0));

        // Setting the uid and enabling adds carol's view beside bob's and binds it, so
        // startRemoteVideoStream() answers true. Disabling then removes and unbinds it.
        component.setUid("carol");
        component.enableRemoteVideo(true);
        assertEquals(2, host.getChildCount());
        assertTrue(BMediaNative.getInstance().startRemoteVideoStream("carol", 0));
        component.enableRemoteVideo(false);
        assertEquals(1, host.getChildCount());
        assertTrue(call(component, "setZOrderOnTop", options("uid", "carol", "enabled", true)).answers.isEmpty());
        assertEquals(1, host.getChildCount());
        assertFalse(BMediaNative.getInstance().startRemoteVideoStream("carol", 0));
        Calls bound = new Calls();
        component.getViewBindedUid(bound);
        // The bound uid is still reported as carol after her view is removed.
        assertEquals("carol", bound.last().getString("userId"));

        assertStatus(true, call(component, "muteRemoteVideoStream", options("userId", "bob", "muted", false)));
        // Muting answers false for a user who no longer has a view, while muteRemoteVideoStream2
        // answers true for the same user.
        assertStatus(false, call(component, "muteRemoteVideoStream", options("userId", "carol", "muted", false)));
        assertStatus(true, call(component, "muteRemoteVideoStream2", options("userId", "carol", "muted", true)));
    }

    @Test
    public void cameraAndBeautyCallsAnswerTrue() {
        call(component, "setupLocalVideo", options("enabled", true));
        component.startPreview(null);
        Calls calls = new Calls();
        component.switchCamera(calls);
        assertStatus(true, calls);
        assertFalse(BMediaNative.getInstance().isFront);
        // After the switch, the bridge records the back side, and the shadow camera shows the back
        // camera id as the last one opened.
        assertEquals(VideoManagerTest.BACK, ShadowCamera.getLastOpenedCameraId());
        // Asked after the switch, when the back camera is the one in use.
        assertStatus(true, call(component, "setCameraTorchOn", options("enabled", true)));
        assertStatus(true, call(component, "enableBeautify", options("enabled", true)));
        assertStatus(true, call(component, "setBeautifyLevel", options("level", 0.8)));
        assertStatus(true, call(component, "enableFrontOutputMirror", options("enabled", true)));
        assertTrue(BMediaNative.getInstance().isMirror);
    }

    @Test
    public void mediaPlaysInItsViewUntilStopped() {
        Calls stopped = new Calls();
        // The listener is registered before playback, so it is in place for the stop event.
        module.addEventListen(options("name", "mediaStopListener"), stopped);
        MapleRTCVideoView host = component.getHostView();
        assertStatus(true, call(component, "startPlayMedia", options("path", "/sdcard/clip.mp4")));
        assertStatus(true, call(component, "startPlayMedia", options("path", "/sdcard/clip.mp4")));
        // A second start for the same path still leaves one media view.
        assertEquals(1, host.getChildCount());
        assertStatus(true, call(component, "pausePlayMedia", options("paused", true)));
        assertStatus(true, call(component, "mutePlayMedia", options("muted", true)));
        assertStatus(true, call(component, "adjustPlayMediaVolume", options("volume", 40)));
        assertStatus(true, call(component, "setPlayMediaPosition", options("position", 1500)));
        Calls position = new Calls();
        component.getPlayMediaCurrentPosition(position);
        // The position reads back the 1500 just set, while the duration reads 0.
        assertEquals(1500, position.last().getIntValue("position"));
        Calls duration = new Calls();
        component.getPlayMediaTotalDuration(duration);
        assertEquals(0, duration.last().getIntValue("duration"));

        Calls calls = new Calls();
        component.stopPlayMedia(calls);
        assertStatus(true, calls);
        // Stopping removes the media view at once; the stop event with its path reaches the
        // listener only after the main looper runs.
        assertEquals(0, host.getChildCount());
        idle();
        assertEquals("/sdcard/clip.mp4", stopped.last().getString("path"));
    }
}
