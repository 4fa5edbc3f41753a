package com.taobao.weex.bridge;

/**
 * Stand-in for the uni-app host's Weex callback, implemented by the host's JavaScript side:
 * invoke answers once and releases the callback, invokeAndKeepAlive keeps it for later answers.
 */
public interface JSCallback {

    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
