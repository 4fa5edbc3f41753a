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
public class a {

    public enum a_2 {
        SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH
    }

    public interface b {
        void a(a_2 selected, Set<a_2> available);
    }

    private final Context context;
    private final AudioManager audioManager;
    private b listener;
    private int savedMode;
    private boolean savedSpeakerphone;
    private boolean hasWiredHeadset;
    private Set<a_2> available = new HashSet<>();

    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hasWiredHeadset = intent.getIntExtra("state", 0) == 1;
            update();
        }
    };

    private a(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static a a(Context context) {
        return new a(context);
    }

    public void a(b listener) {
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

    public void a() {
        if (listener == null) {
            return;
        }
        context.unregisterReceiver(headsetReceiver);
        listener = null;
        audioManager.setMode(savedMode);
        audioManager.setSpeakerphoneOn(savedSpeakerphone);
    }

    public Set<a_2> b() {
        return new HashSet<>(available);
    }

    public void a(a_2 device) {
        if (!available.contains(device)) {
            return;
        }
        switch (device) {
            case SPEAKER_PHONE:
                audioManager.setSpeakerphoneOn(true);
                break;
            case EARPIECE:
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
        Set<a_2> devices = new HashSet<>();
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (device.getType()) {
                case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                    devices.add(a_2.EARPIECE);
                    break;
                case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                    devices.add(a_2.SPEAKER_PHONE);
                    break;
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    devices.add(a_2.BLUETOOTH);
                    break;
                default:
                    break;
            }
        }
        if (hasWiredHeadset) {
            devices.add(a_2.WIRED_HEADSET);
        }
        available = devices;
        a_2 selected = a_2.SPEAKER_PHONE;
        if (devices.contains(a_2.WIRED_HEADSET)) {
            selected = a_2.WIRED_HEADSET;
        } else if (devices.contains(a_2.BLUETOOTH)) {
            selected = a_2.BLUETOOTH;
        } else if (devices.contains(a_2.EARPIECE)) {
            selected = a_2.EARPIECE;
        }
        a(selected);
        if (listener != null) {
            listener.a(selected, b());
        }
    }
}
