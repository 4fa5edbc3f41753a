/*
 * Stand-in for the native real-time engine, libmaple-rtc-sdk-jni (audio, network, media server,
 * media player), which can't be had here and is not rebuilt. It implements every native method of
 * com.evvilio.rtc.internal.BMediaImpl and BMediaNative, keeps the engine's state in memory, answers
 * each call from that state (1 for a call that it takes, 0 for one that its state refuses), and
 * calls the Java side back through BMediaNative, as the engine does. Nothing is sent over a
 * network and no media is decoded: events from other users and from the server never come from
 * here.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define STAND_IN_VERSION 1
#define BRIDGE "com/evvilio/rtc/internal/BMediaNative"
#define JNI(ret, cls, name) JNIEXPORT ret JNICALL Java_com_evvilio_rtc_internal_##cls##_##name

/* Event ids, as BMediaNative.onCallBackEvent dispatches them. */
#define EVENT_JOIN_SUCCESS 10006
#define EVENT_JOIN_FAILED 10007
#define EVENT_LEAVE 10008
#define EVENT_MEDIA_STOP 10017
#define EVENT_MEDIA_START 10018

static jobject android_context = NULL;

static struct {
    int channel_profile, video_conference_profile, audio_conference_profile, video_layout;
    int audio_profile, video_profile;
    int debug_log, echo_cancellation, sdk_status;
    char parameters[1024], parameter_key[256], parameter_value[256];
    char join_user[256], channel[256], user[256];
    int in_channel;
    int playback_volume, recording_volume, volume_interval, local_audio_muted;
    char muted_remote_audio_user[256];
    int remote_audio_muted;
    char media_path[1024];
    int playing, media_muted, media_paused, media_volume, media_position;
} state;

/* Copies a Java string into buf; false for null. */
static int copy(JNIEnv *env, jstring s, char *buf, size_t size)
{
    const char *chars;
    if (s == NULL) {
        return 0;
    }
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return 1;
}

/* BMediaNative.getInstance() and the method name with sig on it. */
static jmethodID bridge_method(JNIEnv *env, jobject *bridge, const char *name, const char *sig)
{
    jclass cls = (*env)->FindClass(env, BRIDGE);
    jmethodID get = (*env)->GetStaticMethodID(env, cls, "getInstance", "()L" BRIDGE ";");
    *bridge = (*env)->CallStaticObjectMethod(env, cls, get);
    return (*env)->GetMethodID(env, cls, name, sig);
}

static void call_void(JNIEnv *env, const char *name, const char *sig, ...)
{
    jobject bridge;
    jmethodID m = bridge_method(env, &bridge, name, sig);
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, bridge, m, args);
    va_end(args);
}

static jboolean call_boolean(JNIEnv *env, const char *name, const char *sig, ...)
{
    jobject bridge;
    jmethodID m = bridge_method(env, &bridge, name, sig);
    jboolean result;
    va_list args;
    va_start(args, sig);
    result = (*env)->CallBooleanMethodV(env, bridge, m, args);
    va_end(args);
    return result;
}

static jint call_int(JNIEnv *env, const char *name, const char *sig, ...)
{
    jobject bridge;
    jmethodID m = bridge_method(env, &bridge, name, sig);
    jint result;
    va_list args;
    va_start(args, sig);
    result = (*env)->CallIntMethodV(env, bridge, m, args);
    va_end(args);
    return result;
}

/* Appends ,"key":"value" with the value escaped for JSON; nothing for a null value. */
static size_t put(char *buf, size_t n, size_t size, const char *key, const char *value)
{
    const unsigned char *c;
    if (value == NULL) {
        return n;
    }
    n += snprintf(buf + n, size - n, ",\"%s\":\"", key);
    for (c = (const unsigned char *) value; *c && n + 8 < size; c++) {
        if (*c == '"' || *c == '\\') {
            buf[n++] = '\\';
            buf[n++] = *c;
        } else if (*c < 0x20) {
            n += snprintf(buf + n, size - n, "\\u%04x", *c);
        } else {
            buf[n++] = *c;
        }
    }
    n += snprintf(buf + n, size - n, "\"");
    return n;
}

/*
 * Posts an event to BMediaNative.onCallBackEvent. This is the one place that names the keys that
 * com.evvilio.rtc.internal.BMEvent reads.
 */
static void post_event(JNIEnv *env, int id, int code, const char *channel, const char *uid,
                       const char *path, const char *msg)
{
    char buf[16384];
    size_t n = snprintf(buf, sizeof buf, "{\"id\":%d,\"code\":%d", id, code);
    n = put(buf, n, sizeof buf, "channel", channel);
    n = put(buf, n, sizeof buf, "uid", uid);
    n = put(buf, n, sizeof buf, "path", path);
    n = put(buf, n, sizeof buf, "msg", msg);
    snprintf(buf + n, sizeof buf - n, "}");
    call_void(env, "onCallBackEvent", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, buf));
}

/* Keeps value when it lies in min..max: 1; else 0. */
static jint keep_in_range(int *field, jint value, int min, int max)
{
    if (value < min || value > max) {
        return 0;
    }
    *field = value;
    return 1;
}

JNI(jint, BMediaImpl, nativeGetSdkVersion)(JNIEnv *env, jclass cls)
{
    return STAND_IN_VERSION;
}

JNI(void, BMediaImpl, nativeRegisterAndroidObj)(JNIEnv *env, jobject self, jobject context)
{
    if (android_context != NULL) {
        (*env)->DeleteGlobalRef(env, android_context);
    }
    android_context = context == NULL ? NULL : (*env)->NewGlobalRef(env, context);
}

JNI(jint, BMediaImpl, nativeKCMediaInit)(JNIEnv *env, jobject self, jstring appId)
{
    if (appId == NULL || (*env)->GetStringUTFLength(env, appId) == 0) {
        return 0;
    }
    /* A fresh state: no channel, no media, and the voice-and-video channel profile. */
    memset(&state, 0, sizeof state);
    state.channel_profile = 1;
    call_int(env, "initializeVideo", "()I");
    return 1;
}

JNI(jint, BMediaImpl, nativeSetChannelProfile)(JNIEnv *env, jobject self, jint profile)
{
    return keep_in_range(&state.channel_profile, profile, 0, 2);
}

JNI(jint, BMediaImpl, nativeSetVideoConferenceProfile)(JNIEnv *env, jobject self, jint profile)
{
    return keep_in_range(&state.video_conference_profile, profile, 1, 3);
}

JNI(jint, BMediaImpl, nativeSetAudioConferenceProfile)(JNIEnv *env, jobject self, jint profile)
{
    return keep_in_range(&state.audio_conference_profile, profile, 1, 3);
}

JNI(jint, BMediaImpl, nativeSetVideoLayout)(JNIEnv *env, jobject self, jint mode)
{
    return keep_in_range(&state.video_layout, mode, 1, 6);
}

JNI(jint, BMediaImpl, nativeSetMediaProfile)(JNIEnv *env, jobject self, jint audio, jint video)
{
    int audio_known = audio == -1 || (audio >= 1 && audio <= 4);
    int video_known = video == -1 || video == 20 || video == 30 || video == 40;
    if (!audio_known || !video_known || (audio == -1 && video == -1)) {
        return 0;
    }
    state.audio_profile = audio;
    state.video_profile = video;
    return 1;
}

JNI(void, BMediaImpl, nativeSetParameters)(JNIEnv *env, jobject self, jstring parameters)
{
    copy(env, parameters, state.parameters, sizeof state.parameters);
}

JNI(void, BMediaImpl, nativeSetParameter)(JNIEnv *env, jobject self, jstring key, jstring value)
{
    copy(env, key, state.parameter_key, sizeof state.parameter_key);
    copy(env, value, state.parameter_value, sizeof state.parameter_value);
}

JNI(void, BMediaImpl, nativeEnableDebugLog)(JNIEnv *env, jclass cls, jboolean enabled)
{
    state.debug_log = enabled;
}

JNI(void, BMediaNative, nativeSetEchoCancellation)(JNIEnv *env, jobject self, jboolean enabled)
{
    state.echo_cancellation = enabled;
}

JNI(void, BMediaNative, nativeKCSetSdkStatus)(JNIEnv *env, jobject self, jint status)
{
    state.sdk_status = status;
}

JNI(void, BMediaNative, nativePostEvent)(JNIEnv *env, jobject self, jint id, jstring msg)
{
    char text[1024] = "";
    copy(env, msg, text, sizeof text);
    post_event(env, id, 0, NULL, NULL, NULL, text);
}

/* An event that no Java handler took comes back here, and is dropped. */
JNI(void, BMediaNative, callBackMainThread)(JNIEnv *env, jobject self, jint id, jstring json)
{
}

JNI(jint, BMediaImpl, nativeSetJoinChannelUserId)(JNIEnv *env, jobject self, jstring userId)
{
    if (!copy(env, userId, state.join_user, sizeof state.join_user)) {
        return 0;
    }
    return state.join_user[0] != '\0';
}

/*
 * Joins as user. The voice-only profile 0 needs the audio permissions (type 1), the others the
 * camera too (type 2); where they are missing, they are asked for and the join fails.
 */
static jint join(JNIEnv *env, jstring channel, const char *user)
{
    int type = state.channel_profile == 0 ? 1 : 2;
    jint granted;
    if (state.in_channel || channel == NULL || user[0] == '\0') {
        return 0;
    }
    granted = call_int(env, "checkPermissions", "(I)I", type);
    if (granted != 0) {
        jclass cls = (*env)->FindClass(env, BRIDGE);
        (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "requestPermissions", "()V"));
        post_event(env, EVENT_JOIN_FAILED, granted, NULL, NULL, NULL, NULL);
        return 0;
    }
    copy(env, channel, state.channel, sizeof state.channel);
    snprintf(state.user, sizeof state.user, "%s", user);
    state.in_channel = 1;
    call_void(env, "startAudioMonitoring", "()V");
    if (type == 2) {
        call_void(env, "startSendLocalVideo", "()V");
    }
    post_event(env, EVENT_JOIN_SUCCESS, 0, state.channel, state.user, NULL, NULL);
    return 1;
}

JNI(jint, BMediaImpl, nativeJoinChannel)(JNIEnv *env, jobject self, jstring channel)
{
    return join(env, channel, state.join_user);
}

JNI(jint, BMediaImpl, nativeJoinChannel2)(JNIEnv *env, jobject self, jstring channel, jstring uid)
{
    char user[256] = "";
    copy(env, uid, user, sizeof user);
    return join(env, channel, user);
}

JNI(jint, BMediaImpl, nativeLeaveChannel)(JNIEnv *env, jobject self)
{
    if (!state.in_channel) {
        return 0;
    }
    state.in_channel = 0;
    call_void(env, "stopAudioMonitoring", "()V");
    call_void(env, "stopSendLocalVideo", "()V");
    post_event(env, EVENT_LEAVE, 0, state.channel, state.user, NULL, NULL);
    return 1;
}

JNI(jint, BMediaImpl, nativeAdjustPlaybackSignalVolume)(JNIEnv *env, jobject self, jint volume)
{
    state.playback_volume = volume;
    return 1;
}

JNI(jint, BMediaImpl, nativeAdjustRecordingSignalVolume)(JNIEnv *env, jobject self, jint volume)
{
    state.recording_volume = volume;
    return 1;
}

JNI(jint, BMediaImpl, nativeEnableAudioVolumeIndication)(JNIEnv *env, jobject self, jint ms)
{
    state.volume_interval = ms;
    return 1;
}

JNI(jint, BMediaImpl, nativeMuteLocalAudioStream)(JNIEnv *env, jobject self, jboolean muted)
{
    state.local_audio_muted = muted;
    return 1;
}

JNI(jint, BMediaImpl, nativeMuteRemoteAudioStream)(JNIEnv *env, jobject self, jstring uid, jboolean muted)
{
    if (!state.in_channel) {
        return 0;
    }
    copy(env, uid, state.muted_remote_audio_user, sizeof state.muted_remote_audio_user);
    state.remote_audio_muted = muted;
    return 1;
}

JNI(jint, BMediaImpl, nativeSetSpeakerphone)(JNIEnv *env, jobject self, jboolean on)
{
    return call_boolean(env, "setSpeakerphoneOn", "(ZI)Z", on, -2);
}

JNI(jobject, BMediaImpl, nativeCreateRenderView)(JNIEnv *env, jobject self)
{
    jobject bridge;
    jmethodID m = bridge_method(env, &bridge, "createRenderView", "()Landroid/view/SurfaceView;");
    return (*env)->CallObjectMethod(env, bridge, m);
}

JNI(void, BMediaImpl, nativeDestroyRenderView)(JNIEnv *env, jobject self, jobject view)
{
    call_void(env, "destroyRenderView", "(Landroid/view/SurfaceView;)V", view);
}

JNI(void, BMediaImpl, nativeSetupLocalVideo)(JNIEnv *env, jobject self, jobject view, jint mode)
{
    call_void(env, "setupLocalVideo", "(Landroid/view/SurfaceView;I)V", view, mode);
}

JNI(void, BMediaImpl, nativeSetupRemoteVideo)(JNIEnv *env, jobject self, jobject view, jstring uid, jint mode)
{
    call_void(env, "setupRemoteVideo", "(Landroid/view/SurfaceView;Ljava/lang/String;I)V", view, uid, mode);
}

JNI(jint, BMediaImpl, nativeSetLocalRenderMode)(JNIEnv *env, jobject self, jint mode)
{
    return call_boolean(env, "setLocalRenderMode", "(I)Z", mode);
}

JNI(jint, BMediaImpl, nativeSetRemoteRenderMode)(JNIEnv *env, jobject self, jstring uid, jint mode)
{
    return call_boolean(env, "setRemoteRenderMode", "(Ljava/lang/String;I)Z", uid, mode);
}

JNI(jint, BMediaImpl, nativeStartPreview)(JNIEnv *env, jobject self)
{
    call_void(env, "startPreview", "()V");
    return 1;
}

JNI(jint, BMediaImpl, nativeStopPreview)(JNIEnv *env, jobject self)
{
    call_void(env, "stopPreview", "()V");
    return 1;
}

JNI(jint, BMediaImpl, nativeSwitchCamera)(JNIEnv *env, jobject self)
{
    call_void(env, "switchCamera", "()V");
    return 1;
}

JNI(jint, BMediaImpl, nativeEnableCameraTorchOn)(JNIEnv *env, jobject self, jboolean enabled)
{
    return call_boolean(env, "enableCameraTorchOn", "(Z)Z", enabled);
}

JNI(jint, BMediaImpl, nativeEnableBeautify)(JNIEnv *env, jobject self, jboolean enable)
{
    call_void(env, "enableBeautify", "(Z)V", enable);
    return 1;
}

JNI(jint, BMediaImpl, nativeSetBeautifyLevel)(JNIEnv *env, jobject self, jfloat level)
{
    call_void(env, "setBeautify", "(F)V", level);
    return 1;
}

JNI(jint, BMediaImpl, nativeEnableFrontOutputMirror)(JNIEnv *env, jobject self, jboolean mirror)
{
    call_void(env, "enableFrontOutputMirror", "(Z)V", mirror);
    return 1;
}

JNI(jint, BMediaImpl, nativeMuteLocalVideoStream)(JNIEnv *env, jobject self, jboolean mute)
{
    call_void(env, mute ? "stopSendLocalVideo" : "startSendLocalVideo", "()V");
    return 1;
}

/* Muting needs a channel; unmuting needs a view bound for that user's stream. */
static jint mute_remote_video(JNIEnv *env, jboolean mute, jstring uid, int stream_type)
{
    if (mute) {
        return state.in_channel;
    }
    return call_boolean(env, "startRemoteVideoStream", "(Ljava/lang/String;I)Z", uid, stream_type);
}

JNI(jint, BMediaImpl, nativeMuteRemoteVideoStream)(JNIEnv *env, jobject self, jboolean mute, jstring uid)
{
    return mute_remote_video(env, mute, uid, 0);
}

JNI(jint, BMediaImpl, nativeMuteRemoteVideoStream2)(JNIEnv *env, jobject self, jboolean mute, jstring uid)
{
    return mute_remote_video(env, mute, uid, 1);
}

JNI(jint, BMediaImpl, nativeStartPlayMedia)(JNIEnv *env, jobject self, jstring path, jint interval,
                                            jint repeats, jobject view)
{
    if (!copy(env, path, state.media_path, sizeof state.media_path) || state.media_path[0] == '\0') {
        return 0;
    }
    state.playing = 1;
    state.media_muted = state.media_paused = state.media_position = 0;
    if (view != NULL) {
        call_boolean(env, "startMovieVideo", "(ZLandroid/view/SurfaceView;)Z", JNI_TRUE, view);
    }
    post_event(env, EVENT_MEDIA_START, 0, NULL, NULL, state.media_path, NULL);
    return 1;
}

JNI(jint, BMediaImpl, nativeStopPlayMedia)(JNIEnv *env, jobject self)
{
    if (!state.playing) {
        return 0;
    }
    state.playing = 0;
    call_boolean(env, "startMovieVideo", "(ZLandroid/view/SurfaceView;)Z", JNI_FALSE, NULL);
    post_event(env, EVENT_MEDIA_STOP, 0, NULL, NULL, state.media_path, NULL);
    return 1;
}

/* Keeps a setting of the media that is playing: 1; with none playing, 0. */
static jint keep_while_playing(int *field, int value)
{
    if (!state.playing) {
        return 0;
    }
    *field = value;
    return 1;
}

JNI(jint, BMediaImpl, nativeMutePlayMedia)(JNIEnv *env, jobject self, jboolean muted)
{
    return keep_while_playing(&state.media_muted, muted);
}

JNI(jint, BMediaImpl, nativePausePlayMedia)(JNIEnv *env, jobject self, jboolean paused)
{
    return keep_while_playing(&state.media_paused, paused);
}

JNI(jint, BMediaImpl, nativeAdjustPlayMediaVolume)(JNIEnv *env, jobject self, jint volume)
{
    return keep_while_playing(&state.media_volume, volume);
}

JNI(jint, BMediaImpl, nativeSetPlayMediaPosition)(JNIEnv *env, jobject self, jint ms)
{
    return keep_while_playing(&state.media_position, ms);
}

JNI(jint, BMediaImpl, nativeGetPlayMediaCurrentPosition)(JNIEnv *env, jobject self)
{
    return state.media_position;
}

/* Nothing is decoded, so no duration is known. */
JNI(jint, BMediaImpl, nativeGetPlayMediaTotalDuration)(JNIEnv *env, jobject self)
{
    return 0;
}
