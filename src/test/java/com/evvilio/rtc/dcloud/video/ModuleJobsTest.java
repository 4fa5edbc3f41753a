/*
 * Drives the module's JavaScript methods the way the host would, on the fresh module that
 * PluginHost makes for each test. Most tests call initialize first, then call methods by name
 * through reflection with recording callbacks and check the status of each answer. Engine events
 * are pushed in through BMediaNative.onCallBackEvent. Listener answers arrive only after idle()
 * has run the main looper, so the tests idle before reading them.
 */
package com.evvilio.rtc.dcloud.video;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.alibaba.fastjson.JSONObject;
import com.evvilio.rtc.internal.BMediaNative;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The module's jobs, from a JavaScript call to its callback and events.
 */
public class ModuleJobsTest extends PluginHost {

    @Test
    public void initializeHandsTheManagerTheInstanceContext() {
        // An empty appId must not be answered at all, not even with false, so the recording
        // callback stays empty.
        Calls empty = new Calls();
        module.initialize(options("appId", ""), empty);
        assertTrue(empty.answers.isEmpty());

        // The same module then accepts a real appId and answers true, so the earlier refusal left
        // it usable.
        initialize();
    }

    @Test
    public void checkPermissionAsksForTheMissingOnesAndFinishes() {
        // Robolectric records the started Activity instead of launching it, so the intent is read
        // back and launched by hand below.
        module.checkPermission();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RTCActivity.class.getName(), intent.getComponent().getClassName());

        // CAMERA is granted before RTCActivity starts, so the request it makes must leave CAMERA
        // out and ask only for the other three, in exactly this order.
        grant(Manifest.permission.CAMERA);
        // setup() runs create, start and resume, so the permission request has already been made
        // when it returns.
        ActivityController<RTCActivity> asking = Robolectric.buildActivity(RTCActivity.class, intent).setup();
        String[] missing = shadowOf(asking.get()).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(missing));
        // While the request is pending, the activity must stay open.
        assertFalse(asking.get().isFinishing());
        // One of the three answers is a denial, yet the activity still finishes, so any answer
        // closes it.
        asking.get().onRequestPermissionsResult(0x1000, missing, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(asking.get().isFinishing());

        // With every permission already granted, a new RTCActivity has nothing to ask for and
        // finishes during setup.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(Robolectric.buildActivity(RTCActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void profilesAnswerTrueForKnownNamesAndFalseForUnknownOnes() {
        initialize();
        // Each row holds the method name, its options and the status it must answer. For example,
        // setVideoLayout answers true for 6 and false for 7.
        Object[][] cases = {
                {"setChannelProfile", options("profile", "liveLook"), true},
                {"setChannelProfile", options("profile", "hd"), false},
                {"setVideoConferenceProfile", options("profile", "sfu"), true},
                {"setVideoConferenceProfile", options("profile", "hd"), false},
                {"setAudioConferenceProfile", options("profile", "mcu"), true},
                {"setAudioConferenceProfile", options("profile", "hd"), false},
                {"setVideoLayout", options("value", 6), true},
                {"setVideoLayout", options("value", 7), false},
                {"setMediaProfile", options("audioProfile", "musicStandard", "videoProfile", "720P"), true},
                {"setMediaProfile", options("audioProfile", "loud", "videoProfile", "720P"), false},
        };
        for (Object[] c : cases) {
            // The failure message names the method and its options, so a failing row can be told
            // apart from the others.
            assertEquals(c[0] + " " + c[1], c[2], call(module, (String) c[0], (JSONObject) c[1]).last().getBooleanValue("status"));
        }
        // setParameter takes no callback, so this line only checks that it does not throw.
        module.setParameter(options("key", "fps", "value", "15"));
    }

    @Test
    public void joinAndLeaveFireTheirListeners() {
        initialize();
        Calls success = new Calls();
        Calls left = new Calls();
        // Listeners are registered before the join, so the events that the join posts have
        // somewhere to go.
        module.addEventListen(options("name", "joinChannelSuccessListener"), success);
        module.addEventListen(options("name", "leaveChannelListener"), left);
        // Without these grants, joinChannel answers false; joinWithoutPermissionsFails covers that
        // case.
        grant(JOIN_PERMISSIONS);

        assertStatus(true, call(module, "setJoinChannelUserId", options("userId", "alice")));
        // An empty channelId is refused at once.
        assertStatus(false, call(module, "joinChannel", options("channelId", "", "userId", "alice")));
        assertStatus(true, call(module, "joinChannel", options("channelId", "room", "userId", "alice")));
        // The join answers its own callback at once, but the success event is posted, so it
        // appears only after idle().
        assertTrue(success.answers.isEmpty());
        idle();
        // The success event carries the channel and the user id given to joinChannel.
        assertEquals("room", success.last().getString("channelId"));
        assertEquals("alice", success.last().getString("uid"));

        Calls calls = new Calls();
        module.leaveChannel(calls);
        // leaveChannel answers its own callback at once, while the leave event arrives only after
        // idle, with reason 0.
        assertStatus(true, calls);
        idle();
        assertEquals(0, left.last().getIntValue("reason"));
    }

    @Test
    public void joinWithoutPermissionsFails() {
        initialize();
        Calls failed = new Calls();
        module.addEventListen(options("name", "joinChannelFailedListener"), failed);
        // No permission was granted here, so the join answers false and then reports a negative
        // reason to joinChannelFailedListener.
        assertStatus(false, call(module, "joinChannel", options("channelId", "room", "userId", "alice")));
        idle();
        assertTrue(failed.last().getIntValue("reason") < 0);
    }

    @Test
    public void listenersFireUntilRemoved() {
        initialize();
        Calls first = new Calls();
        Calls second = new Calls();
        module.addEventListen(options("name", "userJoinedNoticeListener"), first);
        // A second callback under the same name is added beside the first rather than replacing
        // it, because both callbacks receive the event.
        module.addEventListen(options("name", "userJoinedNoticeListener"), second);
        BMediaNative.getInstance().onCallBackEvent("{\"id\":10009,\"joined\":[\"bob\",\"carol\"]}");
        // This offline event is not a joined notice, so each callback still ends with exactly one
        // answer.
        BMediaNative.getInstance().onCallBackEvent("{\"id\":10010,\"offline\":[\"dave\"]}");
        idle();
        assertEquals(Arrays.asList("bob", "carol"), first.last().getJSONArray("uids"));
        assertEquals(1, first.answers.size());
        assertEquals(1, second.answers.size());

        // Removing by name drops both callbacks, so the next joined event reaches neither.
        module.removeEventListen(options("name", "userJoinedNoticeListener"));
        BMediaNative.getInstance().onCallBackEvent("{\"id\":10009,\"joined\":[\"erin\"]}");
        idle();
        assertEquals(1, first.answers.size());

        module.addEventListen(options("name", "errorListener"), first);
        // removeAllEventListens also clears the errorListener added just before, so the error
        // event reaches no one.
        module.removeAllEventListens();
        BMediaNative.getInstance().onCallBackEvent("{\"id\":10001,\"code\":17}");
        idle();
        assertEquals(1, first.answers.size());
    }

    @Test
    public void audioCallsAnswerTrue() {
        initialize();
        grant(JOIN_PERMISSIONS);
        // The test joins a channel first, so the audio calls act on a live session; a null
        // callback is accepted.
        module.joinChannel(options("channelId", "room", "userId", "alice"), null);
        idle();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        Object[][] cases = {
                {"adjustPlaybackSignalVolume", options("volume", 80)},
                {"adjustRecordingSignalVolume", options("volume", 60)},
                {"muteLocalAudioStream", options("muted", true)},
                {"muteRemoteAudioStream", options("userId", "bob", "muted", true)},
                {"setEnableSpeakerphone", options("enabled", true)},
                {"enableAudioVolumeIndication", options("interval", 200)},
        };
        for (Object[] c : cases) {
            assertStatus(true, call(module, (String) c[0], (JSONObject) c[1]));
        }
        // The speakerphone change is posted, so AudioManager shows it only after the looper runs.
        idle();
        assertTrue(audio.isSpeakerphoneOn());

        module.leaveChannel(null);
        // After leaving, the call still answers true and the speakerphone really turns off.
        assertStatus(true, call(module, "setEnableSpeakerphone", options("enabled", false)));
        idle();
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void getSdkVersionAnswersTheEngineNumberOnceInitialized() {
        Calls calls = new Calls();
        // Before initialize, getSdkVersion gives no answer; a null first argument is accepted.
        module.getSdkVersion(null, calls);
        assertTrue(calls.answers.isEmpty());
        initialize();
        module.getSdkVersion(null, calls);
        // Once initialized, it answers the engine's own version number under "version".
        assertEquals(com.evvilio.rtc.BMediaKit.getSdkVersion(), calls.last().getIntValue("version"));
    }
}
