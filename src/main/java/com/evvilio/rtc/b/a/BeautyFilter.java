/*
 * Groups the filter types for the local video's beauty filter; the class itself holds no state.
 */
package com.evvilio.rtc.b.a;

/**
 * The GPU beauty filter of the local video.
 */
public class BeautyFilter {

    /**
     * The filter types that BMediaNative switches between.
     */
    public enum FilterType {
        Normal, BilateralBlur, BeautyFace, BeautyFaceHigh
    }
}
