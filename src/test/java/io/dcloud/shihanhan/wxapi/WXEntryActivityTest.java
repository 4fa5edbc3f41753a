/*
 * Checks that WXEntryActivity resolves from an explicit intent to an exported activity, which
 * other apps may start, and that it finishes as soon as it is created.
 */
package io.dcloud.shihanhan.wxapi;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void finishesOnceWeChatHasStartedIt() {
        // An explicit intent naming the class inside the app's package, as another app would send.
        Intent fromWeChat = new Intent().setClassName("io.dcloud.shihanhan", WXEntryActivity.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Resolving through the manifest fails with a NullPointerException if the activity is not
        // declared there.
        ActivityInfo declared = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(fromWeChat, 0).activityInfo;
        assertTrue(declared.exported);
        // The activity must be finishing right after create, before start or resume.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, fromWeChat).create().get().isFinishing());
    }
}
