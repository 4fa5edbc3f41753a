package com.evvilio.rtc.b.a;

/**
 * The GPU beauty filter of the local video.
 */
public class o {

    /**
     * The filter types that BMediaNative switches between.
     */
    public enum a {
        Normal, BilateralBlur, BeautyFace, BeautyFaceHigh
    }
}
