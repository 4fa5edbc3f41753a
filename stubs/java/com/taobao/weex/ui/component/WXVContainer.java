package com.taobao.weex.ui.component;

/**
 * Stand-in for the uni-app host's Weex container component: the parent the host passes to a
 * component; nothing here reads it.
 */
public class WXVContainer {
}
