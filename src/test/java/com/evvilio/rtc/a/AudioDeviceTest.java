/*
 * Drives the audio device manager through the BMediaNative singleton, against Robolectric's shadow
 * AudioManager. Each test sets the shadow output devices, starts monitoring, makes a bridge call
 * and runs the main looper. It then checks the shadow's speakerphone, Bluetooth SCO or mode. The
 * @After method stops monitoring, so each test starts with no receiver registered.
 */
package com.evvilio.rtc.a;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import com.evvilio.rtc.internal.BMediaNative;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.webrtc.ContextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio device manager through BMediaNative, as the engine calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioDeviceTest {

    private final BMediaNative bridge = BMediaNative.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    @Before
    public void setContext() {
        // Set before each test because BMediaNative reads the application context from
        // ContextUtils.
        ContextUtils.initialize(context);
    }

    @After
    public void stopMonitoring() {
        bridge.stopAudioMonitoring();
        idle();
    }

    private static void idle() {
        // Every bridge call is followed by this, so any work the bridge queued on the main looper
        // has run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startWithOutputs(int... types) {
        List<AudioDeviceInfo> outputs = new ArrayList<>();
        for (int type : types) {
            outputs.add(AudioDeviceInfoBuilder.newBuilder().setType(type).build());
        }
        // The outputs must be set before starting, since start() reads them when it runs.
        shadowOf(audio).setOutputDevices(outputs);
        bridge.startAudioMonitoring();
        idle();
    }

    @Test
    public void speakerphoneFollowsBetweenEarpieceAndSpeaker() {
        startWithOutputs(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        assertTrue(bridge.setSpeakerphoneOn(true, -2));
        idle();
        assertTrue(audio.isSpeakerphoneOn());
        // Besides the speakerphone, the call leaves the audio mode at MODE_IN_COMMUNICATION.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        bridge.setSpeakerphoneOn(false, -2);
        idle();
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void bluetoothIsPreferred() {
        startWithOutputs(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        // Cleared first, so the assertion shows that the bridge itself turned SCO on.
        audio.setBluetoothScoOn(false);
        bridge.setSpeakerphoneOn(true, -2);
        idle();
        assertTrue(audio.isBluetoothScoOn());
    }

    @Test
    public void headsetPlugIsFollowedAndStopPutsTheSpeakerphoneBack() throws Exception {
        // Turned on before start so it becomes the saved value; start() then picks the earpiece
        // and turns the speakerphone off.
        audio.setSpeakerphoneOn(true);
        startWithOutputs(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        assertFalse(audio.isSpeakerphoneOn());
        // A plug broadcast with state 1 makes the receiver add WIRED_HEADSET to the available
        // devices.
        context.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        // The manager is a static field of BMediaNative, so it is read with a null target.
        Field manager = BMediaNative.class.getDeclaredField("audioDeviceManager");
        manager.setAccessible(true);
        assertTrue(((AudioDeviceManager) manager.get(null)).getAudioDevices()
                .contains(AudioDeviceManager.AudioDevice.WIRED_HEADSET));

        bridge.stopAudioMonitoring();
        idle();
        // Stopping restores the speakerphone state saved at start.
        assertTrue(audio.isSpeakerphoneOn());
    }
}
