/*
 * Sets up a fresh host for every module test: a new manager, an Activity, and the module and
 * component built from the plug-in configuration on one WXSDKInstance. makeHost clears the manager
 * singleton first, so no test inherits another test's manager. releaseEngine frees the shared
 * BMediaNative afterwards. The helpers call plug-in methods by name with recording callbacks,
 * grant permissions, run the main looper and check that a call got exactly one answer.
 */
package com.evvilio.rtc.dcloud.video;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.evvilio.rtc.internal.BMediaNative;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the jobs' tests: a fresh manager, the module and the component made from
 * dcloud_uniplugins.json on an Activity, the component's view in its layout, and JSCallbacks that
 * record what they are given.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginHost {

    /**
     * This is the set the join tests grant so that joinChannel succeeds.
     */
    static final String[] JOIN_PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    Activity activity;
    MapleRTCModule module;
    MapleRTCComponent component;

    /**
     * A JavaScript callback that records each answer.
     */
    static class Calls implements JSCallback {
        /**
         * Answers from invoke and invokeAndKeepAlive land in the same list, in the order they
         * came, so tests cannot tell the two kinds apart.
         */
        final List<Object> answers = new ArrayList<>();

        @Override
        public void invoke(Object data) {
            answers.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            answers.add(data);
        }

        JSONObject last() {
            // Gives null when nothing was answered, so callers check answers first. Any answer
            // that is not a JSONObject fails the cast.
            return answers.isEmpty() ? null : (JSONObject) answers.get(answers.size() - 1);
        }
    }

    @Before
    public void makeHost() throws Exception {
        // The manager's static "instance" field is reset to null by reflection, so the next use
        // builds a new manager.
        Field manager = MapleRTCManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        WXSDKInstance instance = new WXSDKInstance(activity);
        module = (MapleRTCModule) HostExample.plugin("module", instance);
        component = (MapleRTCComponent) HostExample.plugin("component", instance);
        // Through the stub WXComponent, this builds the component's view on the activity's context
        // and puts it in the layout.
        activity.setContentView(component.getHostView());
    }

    @After
    public void releaseEngine() {
        // BMediaNative is one object for the whole process, so audio monitoring and video are
        // released after every test, then posted work is run.
        BMediaNative.getInstance().stopAudioMonitoring();
        BMediaNative.getInstance().releaseVideo();
        idle();
    }

    /**
     * initialize with an appId, answered true.
     */
    void initialize() {
        Calls calls = new Calls();
        module.initialize(options("appId", "test-app"), calls);
        assertStatus(true, calls);
    }

    /**
     * Calls the JavaScript method of the module or the component that takes options and a callback.
     */
    static Calls call(Object plugin, String method, JSONObject options) {
        Calls calls = new Calls();
        try {
            // Only a public method taking exactly (JSONObject, JSCallback) is found. A missing
            // method, or an exception thrown inside the method, becomes an AssertionError.
            plugin.getClass().getMethod(method, JSONObject.class, JSCallback.class).invoke(plugin, options, calls);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return calls;
    }

    void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    static void idle() {
        // Runs everything posted to the main looper, which is when posted callbacks and listener
        // events are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static JSONObject options(Object... keysAndValues) {
        return HostExample.options(keysAndValues);
    }

    static void assertStatus(boolean status, Calls calls) {
        // There must be exactly one answer, and the failure message prints every answer received.
        org.junit.Assert.assertEquals(String.valueOf(calls.answers), 1, calls.answers.size());
        org.junit.Assert.assertEquals(status, calls.last().getBooleanValue("status"));
    }
}
