package io.dcloud.share.mm;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the uni-app host's WeChat share callback: the screen that WeChat opens when a share
 * or login returns. The host hands the answer on; here there is none to hand, so it just closes.
 */
public class AbsWXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
