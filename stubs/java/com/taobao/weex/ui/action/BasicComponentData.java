package com.taobao.weex.ui.action;

/**
 * Stand-in for the uni-app host's Weex component data (ref, type, style); nothing here reads it.
 */
public class BasicComponentData {
}
