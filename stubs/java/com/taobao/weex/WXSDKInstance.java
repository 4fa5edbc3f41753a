package com.taobao.weex;

import android.content.Context;

/**
 * Stand-in for the uni-app host's Weex page instance: it only carries the Context that the host
 * made it on.
 */
public class WXSDKInstance {

    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
