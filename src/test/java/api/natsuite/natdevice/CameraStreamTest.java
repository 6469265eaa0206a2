/*
 * Starts cameras through TestCameras and records, for each CameraImage a handler receives, its
 * size and the exposure values read while the image is still valid. The tests cover preview frames
 * and their metadata, a disconnect, and capturePhoto with and without an AE precapture. AF and AE
 * states are set through the static afState and aeState of StandInCaptureSession before the frames
 * that should report them.
 */
package api.natsuite.natdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Looper;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.StandInCaptureSession;

@RunWith(RobolectricTestRunner.class)
public class CameraStreamTest {

    /**
     * What a handler saw of each CameraImage while it was valid.
     */
    private record Seen (Size size, float exposureBias, float exposureDuration, float ISO) { }

    private static SampleBufferHandler recorder (List<Seen> seen) {
        return sampleBuffer -> {
            var image = (CameraImage)sampleBuffer;
            // Everything is copied into a Seen inside the handler, because the image is valid only
            // until the handler returns.
            seen.add(new Seen(new Size(image.image().getWidth(), image.image().getHeight()), image.exposureBias(), image.exposureDuration(), image.ISO()));
        };
    }

    @Test
    public void streamsPreviewFramesWithTheirMetadata () {
        var camera = TestCameras.add("0", TestCameras.characteristics(new Size(640, 480), new Size(1280, 720), new Size(1920, 1080)));
        var frames = new ArrayList<Seen>();
        TestCameras.start(camera, recorder(frames));
        assertTrue(camera.running());
        camera.setExposureBias(1f);
        TestCameras.frame();
        camera.setExposureDuration(0.25f, 400);
        TestCameras.frame();
        // The first frame carries the +1 EV bias but no manual values, so duration and ISO read 0.
        // The second frame adds 0.25 s and ISO 400 and keeps the bias, both at the default 1280 x
        // 720.
        assertEquals(List.of(new Seen(new Size(1280, 720), 1f, 0f, 0f), new Seen(new Size(1280, 720), 1f, 0.25f, 400f)), frames);
        camera.stopRunning();
        TestCameras.frame();
        assertFalse(camera.running());
        // The frame played after stopRunning adds nothing, so no image reaches the handler once
        // the camera has stopped.
        assertEquals(2, frames.size());
    }

    @Test
    public void disconnectStopsCamera () {
        var camera = TestCameras.add("0", TestCameras.characteristics(new Size(640, 480)));
        TestCameras.start(camera, sampleBuffer -> { });
        shadowOf(TestCameras.manager()).triggerDisconnect();
        // The looper is idled so the disconnect is handled before running() is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(camera.running());
    }

    @Test
    public void capturesPhotoThroughPrecapture () {
        var camera = TestCameras.add("0", TestCameras.characteristics(new Size(640, 480), new Size(1280, 720), new Size(1920, 1080)));
        camera.setPhotoResolution(1920, 1080);
        TestCameras.start(camera, sampleBuffer -> { });
        camera.setExposureBias(1f);
        var photos = new ArrayList<Seen>();
        StandInCaptureSession.afState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
        // AF is already locked but AE is still searching, so the photo has to go through an AE
        // precapture.
        StandInCaptureSession.aeState = CaptureResult.CONTROL_AE_STATE_SEARCHING;
        camera.capturePhoto(recorder(photos));
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int)StandInCaptureSession.lastCapture().get(CaptureRequest.CONTROL_AF_TRIGGER));
        TestCameras.frame();
        // The result of the AF-start capture, with AF locked and AE searching, leads to a
        // precapture trigger.
        assertEquals(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START, (int)StandInCaptureSession.lastCapture().get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER));
        StandInCaptureSession.aeState = CaptureResult.CONTROL_AE_STATE_CONVERGED;
        TestCameras.frame();
        TestCameras.frame();
        // The photo comes at the requested 1920 x 1080 and keeps the +1 EV bias set on the
        // preview.
        assertEquals(List.of(new Seen(new Size(1920, 1080), 1f, 0f, 0f)), photos);
        // The preview is back, with neither trigger left on
        var preview = StandInCaptureSession.repeatingRequest();
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, (int)preview.get(CaptureRequest.CONTROL_AF_TRIGGER));
        assertEquals(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE, (int)preview.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER));
    }

    @Test
    public void capturesPhotoAtOnceWithoutAutofocus () {
        var camera = TestCameras.add("0", TestCameras.characteristics(new Size(640, 480)));
        TestCameras.start(camera, sampleBuffer -> { });
        var photos = new ArrayList<Seen>();
        camera.capturePhoto(recorder(photos));
        TestCameras.frame();
        TestCameras.frame();
        // With no AF or AE state in any result, two frames bring one photo at the only size, 640 x
        // 480.
        assertEquals(List.of(new Seen(new Size(640, 480), 0f, 0f, 0f)), photos);
    }
}
