/*
 * Keeps one process-wide video state: the EGL context from init(), the local, remote and media
 * views, and the one open camera. The camera runs while preview or local sending is on.
 * startPreview() and startSendLocalVideo() each open it if needed, and it closes only when both
 * are off. Camera frames arrive through the texture helper and go to whatever local view is set at
 * that moment. release() ends everything and clears the context, so init() must run again before
 * the camera can open.
 */
package com.evvilio.rtc.video;

import android.content.Context;
import android.hardware.Camera;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's video manager: the camera (android.hardware.Camera) previews into a
 * SurfaceTextureHelper on the shared EGL context, whose frames are drawn into the local view; the
 * remote views and the media view are kept for the streams that draw into them.
 */
public class VideoManager {

    /**
     * A single instance shared by every caller, so views and camera state persist until release().
     */
    private static final VideoManager INSTANCE = new VideoManager();

    private Context context;
    private VideoManagerEvents listener;
    private EglBase.Context eglContext;

    private SurfaceViewRenderer localView;
    private final Map<String, SurfaceViewRenderer> remoteViews = new HashMap<>();
    private SurfaceViewRenderer mediaView;

    private Camera camera;
    private SurfaceTextureHelper textureHelper;
    /**
     * Which side startCamera() opens; it is true again after release().
     */
    private boolean front = true;
    /**
     * The camera stays open while either flag is set; each stop call closes it only when the other
     * flag is off.
     */
    private boolean previewing = false;
    private boolean sending = false;

    /**
     * Kept for the GPU beauty filter, which renders the local video.
     */
    private boolean beautify = false;
    private float beautifyLevel = 0f;

    public static VideoManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, VideoManagerEvents listener, EglBase.Context eglContext) {
        this.context = context;
        this.listener = listener;
        this.eglContext = eglContext;
        // Reports success at once, on the caller's thread, before returning; a null listener
        // throws here.
        listener.onInitSuccess();
    }

    /**
     * Releases the camera, the texture helper and the views, so that a later set-up starts afresh.
     */
    public void release() {
        previewing = false;
        sending = false;
        // The camera is closed before the helper is disposed, because stopCamera() still calls
        // stopListening() on it.
        stopCamera();
        if (textureHelper != null) {
            textureHelper.dispose();
            textureHelper = null;
        }
        localView = null;
        mediaView = null;
        remoteViews.clear();
        front = true;
        context = null;
        listener = null;
        eglContext = null;
    }

    public void setLocalView(SurfaceViewRenderer view, RendererCommon.ScalingType scalingType) {
        localView = view;
        setLocalScalingType(scalingType);
    }

    public void setLocalScalingType(RendererCommon.ScalingType scalingType) {
        if (localView != null) {
            localView.setScalingType(scalingType);
        }
    }

    public void setRemoteView(SurfaceViewRenderer view, String uid, RendererCommon.ScalingType scalingType) {
        // A null view unbinds the user, so startRemoteVideoStream() returns false for that user
        // afterwards.
        if (view == null) {
            remoteViews.remove(uid);
        } else {
            remoteViews.put(uid, view);
            view.setScalingType(scalingType);
        }
    }

    public void setRemoteScalingType(String uid, RendererCommon.ScalingType scalingType) {
        SurfaceViewRenderer view = remoteViews.get(uid);
        if (view != null) {
            view.setScalingType(scalingType);
        }
    }

    /**
     * Whether the user's stream has a view to draw into.
     */
    public boolean startRemoteVideoStream(String uid, int streamType) {
        // The stream type does not affect the answer.
        return remoteViews.get(uid) != null;
    }

    public void startPreview() {
        previewing = true;
        // startCamera() does nothing if a camera is already open, so a second call opens no second
        // camera.
        startCamera();
    }

    public void stopPreview() {
        previewing = false;
        if (!sending) {
            stopCamera();
        }
    }

    public void startSendLocalVideo() {
        sending = true;
        startCamera();
    }

    public void stopSendLocalVideo() {
        sending = false;
        if (!previewing) {
            stopCamera();
        }
    }

    public void switchCamera(boolean front) {
        this.front = front;
        // With no open camera only the side changes, taking effect at the next startCamera(). An
        // open camera is closed and reopened on the new side.
        if (camera != null) {
            stopCamera();
            startCamera();
        }
    }

    public void setMirror(boolean front) {
        if (localView != null) {
            localView.setMirror(front);
        }
    }

    /**
     * The torch of the running back camera, through its flash mode.
     */
    public boolean setTorchOn(boolean on) {
        // The torch is used only on the back camera: with front set, or no camera open, this
        // returns false, as it also does when torch mode is unsupported.
        if (camera == null || front) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            return false;
        }
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        return true;
    }

    public void enableBeautify(boolean enable) {
        beautify = enable;
    }

    public void setBeautifyLevel(float level) {
        beautifyLevel = level;
    }

    /**
     * Binds (play) or releases the view that shows media playback.
     */
    public boolean startMovieVideo(boolean play, SurfaceViewRenderer view) {
        // Always returns true; play false drops the stored view, whatever view is passed.
        mediaView = play ? view : null;
        return true;
    }

    private void startCamera() {
        // Gives -1, and so returns, when a camera is already open or when init() has not run or
        // release() has cleared it. Otherwise it gives the first camera facing the chosen side.
        int id = camera != null || context == null ? -1 : findCamera(front);
        if (id < 0) {
            return;
        }
        if (textureHelper == null) {
            // Made once and kept across camera restarts; only release() disposes it.
            textureHelper = SurfaceTextureHelper.create("CameraThread", eglContext);
        }
        camera = Camera.open(id);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The texture takes the camera's preview size, e.g. a 640x480 preview gives a 640x480
        // texture.
        textureHelper.setTextureSize(size.width, size.height);
        textureHelper.startListening(frame -> {
            // The view is read on each frame, so setting or clearing the local view takes effect
            // without restarting the camera; frames arriving with no view are dropped.
            if (localView != null) {
                localView.onFrame(frame);
            }
        });
        try {
            camera.setPreviewTexture(textureHelper.getSurfaceTexture());
        } catch (IOException e) {
            // Closes the camera just opened and stops listening, so no half-started camera is left
            // behind.
            stopCamera();
            return;
        }
        camera.startPreview();
    }

    private void stopCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            // The helper is non-null whenever a camera is open, since startCamera() creates it
            // before opening the camera.
            textureHelper.stopListening();
        }
    }

    private static int findCamera(boolean front) {
        int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Returns the lowest id with the wanted facing. For example, with camera 0 facing back and
        // 1 facing front, asking for front gives 1; it gives -1 when none matches.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return -1;
    }
}
