/*
 * Declares no members of its own, so all behaviour comes from the AbsWXCallbackActivity it
 * extends.
 */
package io.dcloud.shihanhan.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
