/*
 * Tracks the phone's audio outputs and routes sound to one of them. start() saves the current mode
 * and speakerphone state, checks for a wired headset, registers for headset plug broadcasts and
 * runs update(). Every later plug or unplug runs update() again, which rebuilds the available set,
 * picks a device and tells the listener. stop() unregisters and puts back the saved mode and
 * speakerphone, so it only has an effect after start().
 */
package com.evvilio.rtc.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The audio device manager: finds the output devices, selects one, and follows headset plugs and
 * unplugs while started.
 */
public class AudioDeviceManager {

    public enum AudioDevice {
        SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH
    }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selected, Set<AudioDevice> available);
    }

    private final Context context;
    private final AudioManager audioManager;
    private AudioManagerEvents listener;
    /**
     * Mode and speakerphone state from before start(), which stop() restores.
     */
    private int savedMode;
    private boolean savedSpeakerphone;
    /**
     * Wired headsets are tracked here because update()'s device loop ignores them; start() sets
     * this from the outputs, and the receiver sets it from each broadcast.
     */
    private boolean hasWiredHeadset;
    private Set<AudioDevice> available = new HashSet<>();

    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A state extra of 1 means plugged in; any other value, or no extra at all, counts as
            // unplugged.
            hasWiredHeadset = intent.getIntExtra("state", 0) == 1;
            update();
        }
    };

    private AudioDeviceManager(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AudioDeviceManager create(Context context) {
        return new AudioDeviceManager(context);
    }

    public void start(AudioManagerEvents listener) {
        this.listener = listener;
        savedMode = audioManager.getMode();
        savedSpeakerphone = audioManager.isSpeakerphoneOn();
        hasWiredHeadset = false;
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = device.getType();
            hasWiredHeadset |= type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES;
        }
        context.registerReceiver(headsetReceiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
        update();
    }

    public void stop() {
        // A null listener means not started or already stopped, so a second stop() does nothing.
        if (listener == null) {
            return;
        }
        context.unregisterReceiver(headsetReceiver);
        listener = null;
        audioManager.setMode(savedMode);
        audioManager.setSpeakerphoneOn(savedSpeakerphone);
    }

    public Set<AudioDevice> getAudioDevices() {
        // Returns a copy, so callers cannot change the set that update() keeps.
        return new HashSet<>(available);
    }

    public void selectAudioDevice(AudioDevice device) {
        // Devices not found by the last update() are ignored, so nothing is routed to missing
        // hardware.
        if (!available.contains(device)) {
            return;
        }
        switch (device) {
            case SPEAKER_PHONE:
                audioManager.setSpeakerphoneOn(true);
                break;
            case EARPIECE:
            // Earpiece and wired headset are both chosen simply by turning the speakerphone off.
            case WIRED_HEADSET:
                audioManager.setSpeakerphoneOn(false);
                break;
            case BLUETOOTH:
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
                break;
        }
    }

    /**
     * Finds the devices available now, selects a headset or Bluetooth where there is one, else the
     * earpiece, else the speaker, and tells the listener.
     */
    private void update() {
        Set<AudioDevice> devices = new HashSet<>();
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (device.getType()) {
                case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                    devices.add(AudioDevice.EARPIECE);
                    break;
                case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                    devices.add(AudioDevice.SPEAKER_PHONE);
                    break;
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    devices.add(AudioDevice.BLUETOOTH);
                    break;
                default:
                    break;
            }
        }
        if (hasWiredHeadset) {
            devices.add(AudioDevice.WIRED_HEADSET);
        }
        // Stored before selecting, because selectAudioDevice() checks this set. For example,
        // earpiece and speaker outputs with no headset give EARPIECE, which turns the speakerphone
        // off.
        available = devices;
        // Speaker is the fallback. If no known device exists, it is not in the set, so
        // selectAudioDevice() does nothing, though the listener is still told.
        AudioDevice selected = AudioDevice.SPEAKER_PHONE;
        if (devices.contains(AudioDevice.WIRED_HEADSET)) {
            selected = AudioDevice.WIRED_HEADSET;
        } else if (devices.contains(AudioDevice.BLUETOOTH)) {
            selected = AudioDevice.BLUETOOTH;
        } else if (devices.contains(AudioDevice.EARPIECE)) {
            selected = AudioDevice.EARPIECE;
        }
        selectAudioDevice(selected);
        if (listener != null) {
            listener.onAudioDeviceChanged(selected, getAudioDevices());
        }
    }
}
