/*
 * Drives the exposure, flash, focus, torch, white balance and zoom controls of a running
 * CameraDevice. Each test checks both the getter and the preview request that
 * StandInCaptureSession keeps as repeating, since that request is how a setting reaches the
 * camera. Every camera is built by TestCameras.characteristics: a front camera with a 4000 x 3000
 * active array, a 1/6 EV step and a flash. started() opens camera "0" with a handler that drops
 * every frame, and repeating() reads one key of the current preview request.
 */
package api.natsuite.natdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInCaptureSession;

@RunWith(RobolectricTestRunner.class)
public class CameraControlTest {

    private static CameraDevice started (CameraCharacteristics characteristics) {
        var camera = TestCameras.add("0", characteristics);
        TestCameras.start(camera, sampleBuffer -> { });
        return camera;
    }

    /**
     * repeatingRequest() gives null once the preview has stopped, so this helper is used only
     * while a request repeats; setsFocus checks the stopped case with assertNull instead.
     */
    private static <T> T repeating (CaptureRequest.Key<T> key) {
        return StandInCaptureSession.repeatingRequest().get(key);
    }

    @Test
    public void setsExposure () {
        var camera = started(TestCameras.characteristics(new Size(640, 480)));
        assertEquals(CameraDevice.EXPOSURE_MODE_CONTINUOUS, camera.exposureMode());
        camera.setExposureMode(CameraDevice.EXPOSURE_MODE_LOCKED);
        assertEquals(CameraDevice.EXPOSURE_MODE_LOCKED, camera.exposureMode());
        assertTrue(repeating(CaptureRequest.CONTROL_AE_LOCK));
        camera.setExposureMode(CameraDevice.EXPOSURE_MODE_CONTINUOUS);
        assertEquals(CameraDevice.EXPOSURE_MODE_CONTINUOUS, camera.exposureMode());
        assertFalse(repeating(CaptureRequest.CONTROL_AE_LOCK));
        // -1 EV at 1/6 EV a step
        camera.setExposureBias(-1f);
        assertEquals(-1f, camera.exposureBias(), 1e-6f);
        // The request holds whole steps, so -1 EV divided by a 1/6 EV step gives -6.
        assertEquals(-6, (int)repeating(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        // A 300 x 300 box around the point on the 4000 x 3000 active array, metered by the preview
        camera.setExposurePoint(0.5f, 0.5f);
        // The point (0.5, 0.5) maps to (2000, 1500) on the array, and going back half of the 300
        // box gives the corner (1850, 1350); the weight is one below METERING_WEIGHT_MAX.
        assertArrayEquals(new MeteringRectangle[] { new MeteringRectangle(1850, 1350, 300, 300, MeteringRectangle.METERING_WEIGHT_MAX - 1) }, repeating(CaptureRequest.CONTROL_AE_REGIONS));
        // Giving a duration and an ISO moves the camera to manual exposure; 0.25 s goes out as
        // 250,000,000 ns, and the ISO goes out unchanged.
        camera.setExposureDuration(0.25f, 400);
        assertEquals(CameraDevice.EXPOSURE_MODE_MANUAL, camera.exposureMode());
        assertEquals(250_000_000L, (long)repeating(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals(400, (int)repeating(CaptureRequest.SENSOR_SENSITIVITY));
    }

    @Test
    public void setsFlashMode () {
        var camera = started(TestCameras.characteristics(new Size(640, 480)));
        assertEquals(CameraDevice.FLASH_OFF, camera.flashMode());
        camera.setFlashMode(CameraDevice.FLASH_ON);
        assertEquals(CameraDevice.FLASH_ON, camera.flashMode());
        camera.setFlashMode(CameraDevice.FLASH_AUTO);
        assertEquals(CameraDevice.FLASH_AUTO, camera.flashMode());
        camera.setFlashMode(CameraDevice.FLASH_OFF);
        assertEquals(CameraDevice.FLASH_OFF, camera.flashMode());
        // A camera without a flash unit never reports one
        camera.stopRunning();
        var characteristics = TestCameras.characteristics(new Size(640, 480));
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
        var noFlash = TestCameras.add("1", characteristics);
        TestCameras.start(noFlash, sampleBuffer -> { });
        // Asking for FLASH_ON is accepted without error, but the mode read back stays FLASH_OFF.
        noFlash.setFlashMode(CameraDevice.FLASH_ON);
        assertEquals(CameraDevice.FLASH_OFF, noFlash.flashMode());
    }

    @Test
    public void setsFocus () {
        var camera = started(TestCameras.characteristics(new Size(640, 480)));
        assertFalse(camera.focusLock());
        camera.setFocusLock(true);
        assertTrue(camera.focusLock());
        // A focus lock shows up in the preview request as AF turned off.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int)repeating(CaptureRequest.CONTROL_AF_MODE));
        // A focus point stops the preview and triggers AF in AUTO mode on its region
        camera.setFocusPoint(0f, 0f);
        assertNull(StandInCaptureSession.repeatingRequest());
        var trigger = StandInCaptureSession.lastCapture();
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int)trigger.get(CaptureRequest.CONTROL_AF_TRIGGER));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int)trigger.get(CaptureRequest.CONTROL_AF_MODE));
        // For the corner (0, 0), a centred box would start at (-150, -150); instead it starts at
        // (0, 0) and stays inside the active array.
        assertArrayEquals(new MeteringRectangle[] { new MeteringRectangle(0, 0, 300, 300, MeteringRectangle.METERING_WEIGHT_MAX - 1) }, trigger.get(CaptureRequest.CONTROL_AF_REGIONS));
        // The tagged result brings back the preview in the lock's mode
        TestCameras.frame();
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int)repeating(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, (int)repeating(CaptureRequest.CONTROL_AF_TRIGGER));
        // Only the AF-start request was tagged, so the preview's results cannot end a later focus wait
        assertNull(StandInCaptureSession.repeatingRequest().getTag());
        camera.setFocusLock(false);
        assertFalse(camera.focusLock());
    }

    @Test
    public void setsTorch () {
        var camera = TestCameras.add("0", TestCameras.characteristics(new Size(640, 480)));
        camera.setTorchEnabled(true);
        assertTrue(camera.torchEnabled());
        // Before the camera starts, the torch is set through the camera manager's torch mode for
        // id "0".
        assertTrue(shadowOf(TestCameras.manager()).getTorchMode("0"));
        camera.setTorchEnabled(false);
        assertFalse(shadowOf(TestCameras.manager()).getTorchMode("0"));
        TestCameras.start(camera, sampleBuffer -> { });
        // Once the camera is running, the torch goes into the preview request's FLASH_MODE
        // instead.
        camera.setTorchEnabled(true);
        assertTrue(camera.torchEnabled());
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int)repeating(CaptureRequest.FLASH_MODE));
        camera.setTorchEnabled(false);
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int)repeating(CaptureRequest.FLASH_MODE));
    }

    @Test
    public void setsWhiteBalanceLock () {
        var camera = started(TestCameras.characteristics(new Size(640, 480)));
        assertFalse(camera.whiteBalanceLock());
        camera.setWhiteBalanceLock(true);
        assertTrue(camera.whiteBalanceLock());
        assertTrue(repeating(CaptureRequest.CONTROL_AWB_LOCK));
    }

    @Test
    public void setsZoomRatio () {
        var camera = started(TestCameras.characteristics(new Size(640, 480)));
        assertEquals(1f, camera.zoomRatio(), 0f);
        camera.setZoomRatio(2f);
        assertEquals(2f, camera.zoomRatio(), 0f);
        // At 2x the crop keeps half of each side of the 4000 x 3000 array, 2000 x 1500, centred:
        // left 1000, top 750, right 3000, bottom 2250.
        assertEquals(new Rect(1000, 750, 3000, 2250), repeating(CaptureRequest.SCALER_CROP_REGION));
    }
}
