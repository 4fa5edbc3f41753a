/*
 * Calls the BMediaNative singleton the way the engine does and records, in order, what reaches a
 * test event handler. Each test initializes the webrtc context, loads the native library and
 * registers a fresh handler, then releases video afterwards. The tests cover event dispatch by id,
 * the permission check by channel type, the permission answer, and the beauty filter parameters.
 */
package com.evvilio.rtc.internal;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.evvilio.rtc.IBMediaEventHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.ContextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * BMediaNative as the engine calls it: event dispatch, the permission check and its answer, and
 * the beauty filter's params.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineEventsTest {

    /**
     * The bridge is the process-wide singleton, so each test registers its handler again and the
     * After step releases video.
     */
    private final BMediaNative bridge = BMediaNative.getInstance();
    private final List<String> received = new ArrayList<>();

    @Before
    public void registerHandler() {
        // ContextUtils is given the application before the native library loads and before the
        // handler is registered.
        ContextUtils.initialize(RuntimeEnvironment.getApplication());
        BMediaImpl.loadNativeLibrary();
        bridge.registerEventHandler(new IBMediaEventHandler() {
            @Override
            public void onUserJoinedNotice(List<String> uids) {
                received.add("joined " + uids);
            }

            @Override
            public void onAudioVolumeIndication(String userStatus_list, int totalVolume) {
                received.add("volume " + userStatus_list + " " + totalVolume);
            }

            @Override
            public void onFirstRemoteVideoFrameSizeChanged(String uid, int width, int height) {
                received.add("frame " + uid + " " + width + "x" + height);
            }

            @Override
            public void onPermissionGranted() {
                received.add("granted");
            }

            @Override
            public void onPermissionDenied() {
                received.add("denied");
            }
        });
    }

    @After
    public void releaseVideo() {
        bridge.releaseVideo();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eventsReachTheirCallbacksWithTheirValues() {
        bridge.onCallBackEvent("{\"id\":10009,\"joined\":[\"bob\",\"carol\"]}");
        // The volume info string is handed over as it is, without being parsed.
        bridge.onCallBackEvent("{\"id\":10011,\"volumeInfo\":\"[{\\\"uid\\\":\\\"bob\\\"}]\",\"totalVolume\":42}");
        bridge.onCallBackEvent("{\"id\":10013,\"uid\":\"bob\",\"width\":640,\"height\":360}");
        // This id has no callback in the handler, so the list must hold exactly the three earlier
        // events, in the order they were sent.
        bridge.onCallBackEvent("{\"id\":10099,\"code\":3}");
        idle();
        assertEquals(Arrays.asList("joined [bob, carol]", "volume [{\"uid\":\"bob\"}] 42", "frame bob 640x360"),
                received);
    }

    @Test
    public void permissionsAreCheckedByChannelType() {
        // The same two grants pass the check for type 1, which returns 0, and fail it for type 2,
        // which returns -1, so what is checked depends on the channel type.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(0, bridge.checkPermissions(1));
        assertEquals(-1, bridge.checkPermissions(2));
    }

    @Test
    public void permissionAnswerReachesGrantedOrDenied() {
        String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
        int granted = PackageManager.PERMISSION_GRANTED;
        bridge.onKCRequestPermissionsResult(100001, permissions, new int[]{granted, granted});
        // Running the looper after each answer keeps their order. All grants lead to
        // onPermissionGranted, and one denial leads to onPermissionDenied.
        idle();
        bridge.onKCRequestPermissionsResult(100001, permissions, new int[]{granted, PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(Arrays.asList("granted", "denied"), received);
    }

    @Test
    public void beautifyLevelSetsTheFilterParamsOnlyWhileEnabled() {
        // The filter parameters are set only after initializeVideo and with beautify enabled.
        bridge.initializeVideo();
        bridge.enableBeautify(true);
        bridge.setBeautify(0.5f);
        // A level of 0.5 gives {6, 3}, and 2 gives {6, 5}. The first value stays 6 in both cases.
        assertArrayEquals(new float[]{6f, 3f}, bridge.mNewFilterParams, 0f);
        bridge.setBeautify(2f);
        assertArrayEquals(new float[]{6f, 5f}, bridge.mNewFilterParams, 0f);

        bridge.enableBeautify(false);
        // A copy is taken so the next check can show that, with beautify disabled, setBeautify
        // leaves the parameters untouched.
        float[] before = bridge.mNewFilterParams.clone();
        bridge.setBeautify(0.7f);
        assertArrayEquals(before, bridge.mNewFilterParams, 0f);
    }
}
