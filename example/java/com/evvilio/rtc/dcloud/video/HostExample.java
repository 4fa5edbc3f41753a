/*
 * Runs a JUnit test under Robolectric that plays the host's part. plugin() reads the plug-in
 * classes from the assets JSON and builds a module and a component on one WXSDKInstance. options()
 * builds each call's arguments, and print() builds callbacks that echo to standard output. run()
 * makes the calls in the order the plug-ins need: initialize, listeners, profile, join, then the
 * component's video calls, then leave. It idles the main looper after join and after leave so that
 * queued work runs. main() lets the example start as a plain program.
 */
package com.evvilio.rtc.dcloud.video;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXVContainer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example: the uni-app host's part, run under Robolectric by the README's start command. On an
 * Activity it makes the WXSDKInstance, creates the module and the component that
 * dcloud_uniplugins.json names, and makes a few JavaScript calls, printing each callback's JSON
 * and each event as JavaScript receives it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Runs the test class through JUnitCore, prints each failure's stack trace to standard error,
     * and exits with 0 if every test passed, else 1.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(HostExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Creates the plug-in of that type, "module" or "component", from the class that
     * dcloud_uniplugins.json names, as the host does.
     */
    static Object plugin(String type, WXSDKInstance instance) throws Exception {
        // The path is relative to the working directory, so the program must start from the
        // project folder; a missing file throws out of plugin().
        String json = new String(Files.readAllBytes(Paths.get("src/main/assets/dcloud_uniplugins.json")),
                StandardCharsets.UTF_8);
        // Only the first nativePlugins entry is searched, and the first plugin in it whose type
        // matches is the one used.
        for (Object entry : JSON.parseObject(json).getJSONArray("nativePlugins").getJSONObject(0)
                .getJSONArray("plugins")) {
            JSONObject plugin = (JSONObject) entry;
            if (!type.equals(plugin.getString("type"))) {
                continue;
            }
            Class<?> cls = Class.forName(plugin.getString("class"));
            if (type.equals("module")) {
                // A module is made with its no-argument constructor and only then given the
                // instance through its field, so it has no instance while being constructed.
                WXSDKEngine.DestroyableModule module =
                        (WXSDKEngine.DestroyableModule) cls.getDeclaredConstructor().newInstance();
                module.mWXSDKInstance = instance;
                return module;
            }
            // A component needs the three-argument constructor; it gets a fresh, empty parent
            // container and new component data.
            return cls.getConstructor(WXSDKInstance.class, WXVContainer.class, BasicComponentData.class)
                    .newInstance(instance, new WXVContainer(), new BasicComponentData());
        }
        throw new IllegalStateException("dcloud_uniplugins.json names no " + type);
    }

    /**
     * Returns a callback that prints the name, an arrow and the data. Keep-alive calls print the
     * same way, so an event delivered repeatedly shows each time.
     */
    private static JSCallback print(final String name) {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(name + " -> " + data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    /**
     * Pairs up the arguments as key, value, key, value: options("channelId", "room-1", "userId",
     * "alice") gives {"channelId":"room-1","userId":"alice"}. An odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    static JSONObject options(Object... keysAndValues) {
        JSONObject options = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            options.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return options;
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The user has allowed what joinChannel needs.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WXSDKInstance instance = new WXSDKInstance(activity);
        MapleRTCModule module = (MapleRTCModule) plugin("module", instance);
        MapleRTCComponent component = (MapleRTCComponent) plugin("component", instance);
        // The component's host view becomes the activity's content, so the render views added to
        // it sit in the activity's view tree.
        activity.setContentView(component.getHostView());

        module.initialize(options("appId", "example-app"), print("initialize"));
        module.addEventListen(options("name", "joinChannelSuccessListener"), print("joinChannelSuccessListener"));
        module.addEventListen(options("name", "leaveChannelListener"), print("leaveChannelListener"));
        module.setChannelProfile(options("profile", "voiceAndVideo"), print("setChannelProfile"));
        module.joinChannel(options("channelId", "room-1", "userId", "alice"), print("joinChannel"));
        // Runs what has been queued on the main looper, so anything joinChannel posted there
        // prints before the video calls are made.
        shadowOf(Looper.getMainLooper()).idle();
        component.setupLocalVideo(options("enabled", true), print("setupLocalVideo"));
        component.startPreview(print("startPreview"));
        module.leaveChannel(print("leaveChannel"));
        // Runs the main looper again, so what leaveChannel queued, including the leave event,
        // prints before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
