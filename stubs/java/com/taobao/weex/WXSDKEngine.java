package com.taobao.weex;

/**
 * Stand-in for the uni-app host's Weex engine: only the module base that plug-in modules extend.
 */
public class WXSDKEngine {

    /**
     * A module that the host creates per page; the host sets mWXSDKInstance before any call from
     * JavaScript, and calls destroy() when the page goes away.
     */
    public static abstract class DestroyableModule {

        public WXSDKInstance mWXSDKInstance;

        /**
         * Weex's DestroyableModule extends WXModule; this stub has no base class and holds
         * mWXSDKInstance itself.
         */
        public abstract void destroy();
    }
}
