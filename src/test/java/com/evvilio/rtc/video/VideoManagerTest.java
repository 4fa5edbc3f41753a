/*
 * Runs the video manager through the BMediaNative bridge on a simulated device with a front
 * camera, id 0, and a back camera, id 1, that supports a torch. Before each test it registers the
 * cameras, initializes video and binds a local render view. The tests then read the manager's
 * private camera to see which device is open, and release video after each test.
 */
package com.evvilio.rtc.video;

import android.hardware.Camera;
import android.view.SurfaceView;

import com.evvilio.rtc.internal.BMediaNative;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.ContextUtils;
import org.webrtc.SurfaceViewRenderer;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The video manager through BMediaNative, as the engine calls it, on a device with a front camera
 * and a back camera with a torch.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoManagerTest {

    private final BMediaNative bridge = BMediaNative.getInstance();

    /**
     * Camera ids as registered with ShadowCamera; addCameras gives id 0 the front facing and id 1
     * the back facing.
     */
    public static final int FRONT = 0;
    public static final int BACK = 1;

    /**
     * A device with a front camera and a back camera that has a torch.
     */
    public static void addCameras() {
        for (int id : new int[]{FRONT, BACK}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(id, info);
        }
        // The back camera is opened only to give its parameters a torch flash mode, then released
        // so it is not left open for the tests.
        Camera back = Camera.open(BACK);
        shadowOf(back.getParameters()).setSupportedFlashModes("off", "torch");
        back.release();
    }

    @Before
    public void initializeVideo() {
        addCameras();
        ContextUtils.initialize(RuntimeEnvironment.getApplication());
        bridge.initializeVideo();
        // A local render view is bound before any test starts a preview.
        bridge.setupLocalVideo(bridge.createRenderView(), 1);
    }

    @After
    public void releaseVideo() {
        bridge.releaseVideo();
    }

    /**
     * The camera that the manager runs now, or null.
     */
    private static Camera camera() throws Exception {
        // Reads the VideoManager singleton's private "camera" field, which is null when no camera
        // is running.
        Field field = VideoManager.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(VideoManager.getInstance());
    }

    @Test
    public void previewRunsTheFrontCameraUntilNothingNeedsIt() throws Exception {
        assertTrue(bridge.createRenderView() instanceof SurfaceViewRenderer);
        // Starting the preview opens the front camera and starts previewing on it.
        bridge.startPreview();
        Camera camera = camera();
        assertEquals(FRONT, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());

        bridge.startSendLocalVideo();
        bridge.stopPreview();
        // While local video is still being sent, stopping the preview keeps the same camera open.
        assertSame(camera, camera());
        bridge.stopSendLocalVideo();
        // Once sending stops as well, the camera is closed and its preview ends.
        assertNull(camera());
        assertFalse(shadowOf(camera).isPreviewing());
    }

    @Test
    public void switchCameraMovesThePreviewToTheBackCamera() throws Exception {
        bridge.startPreview();
        // Switching flips isFront, reopens the back camera and keeps the preview running.
        bridge.switchCamera();
        assertFalse(bridge.isFront);
        assertEquals(BACK, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void torchTurnsOnOnlyOnTheRunningBackCamera() throws Exception {
        // With no camera open, the torch call answers false. It also answers false on the front
        // camera, and true only after switching to the back camera, which then has the torch flash
        // mode.
        assertFalse(bridge.enableCameraTorchOn(true));
        bridge.startPreview();
        assertFalse(bridge.enableCameraTorchOn(true));
        bridge.switchCamera();
        assertTrue(bridge.enableCameraTorchOn(true));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
    }

    @Test
    public void remoteStreamNeedsABoundView() {
        SurfaceView view = bridge.createRenderView();
        // The stream does not start until a view is bound to "bob", and binding null removes that
        // view again.
        assertFalse(bridge.startRemoteVideoStream("bob", 0));
        bridge.setupRemoteVideo(view, "bob", 1);
        assertTrue(bridge.startRemoteVideoStream("bob", 0));
        bridge.setupRemoteVideo(null, "bob", 1);
        assertFalse(bridge.startRemoteVideoStream("bob", 0));
    }

    @Test
    public void releaseVideoLeavesNoRenderViews() {
        // After release, no render view can be made. The After step then releases a second time,
        // which must not fail.
        bridge.releaseVideo();
        assertNull(bridge.createRenderView());
    }
}
