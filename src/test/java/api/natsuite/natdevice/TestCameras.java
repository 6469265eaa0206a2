/*
 * Builds camera characteristics on Robolectric's shadows, registers them with the application's
 * camera manager, and runs the main looper so asynchronous camera callbacks happen inside each
 * test. A test calls characteristics and may change keys through shadowOf. It then adds the
 * camera, starts it and steps frames. Each frame step idles the main looper after
 * StandInCaptureSession plays a frame, so results and images reach CameraDevice before the test
 * asserts anything.
 */
package api.natsuite.natdevice;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import standin.StandInCaptureSession;

import java.util.Arrays;

/**
 * Cameras added to Robolectric's camera manager, found again through `CameraDevice.devices()`.
 */
final class TestCameras {

    /**
     * The camera manager of the test application.
     */
    static CameraManager manager () {
        return RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
    }

    /**
     * A front camera that reports every feature, with these sizes for YUV_420_888 and SurfaceTexture output.
     */
    static CameraCharacteristics characteristics (Size... sizes) {
        var map = StreamConfigurationMapBuilder.newBuilder();
        for (var size : sizes) {
            // Each size is added twice, once for YUV_420_888 and once in the builder's default
            // format. That lets the camera pass the YUV check of devices() and also offer the same
            // sizes for preview.
            map.addOutputSize(ImageFormat.YUV_420_888, size);
            map.addOutputSize(size);
        }
        var characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        var shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        shadow.set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, true);
        shadow.set(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE, true);
        // The plain back camera in CameraDeviceTest replaces these modes and the other feature
        // keys to clear every feature flag.
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[] { CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON });
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] { CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE });
        // The 4 mm focal length and the 6.4 x 4.8 mm sensor set the field of view checked in
        // CameraDeviceTest. The 4000 x 3000 array is the frame for metering boxes and zoom crops.
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] { 4.0f, 6.0f });
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        // -12 to 12 steps of 1/6 EV allow -2 to +2 EV.
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        shadow.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100_000L, 500_000_000L));
        shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8.0f);
        @SuppressWarnings("unchecked")
        var ranges = (Range<Integer>[])new Range[] { new Range<>(30, 30), new Range<>(15, 30) };
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, ranges);
        return characteristics;
    }

    /**
     * Add a camera to the camera manager and return it as `CameraDevice.devices()` lists it.
     */
    static CameraDevice add (String id, CameraCharacteristics characteristics) {
        shadowOf(manager()).addCamera(id, characteristics);
        // The camera must be listed again by devices(), so a camera that devices() leaves out
        // makes orElseThrow throw NoSuchElementException.
        return Arrays.stream(CameraDevice.devices()).filter(device -> device.uniqueID().equals(id)).findFirst().orElseThrow();
    }

    /**
     * Start the camera and let it open and configure its session.
     */
    static void start (CameraDevice camera, SampleBufferHandler handler) {
        camera.startRunning(handler);
        // Opening the camera and configuring the session finish through callbacks on the main
        // looper; idling runs them, so the camera is running when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Let the stand-in camera play one frame, and deliver its images.
     */
    static void frame () {
        StandInCaptureSession.playFrame();
        // playFrame calls the capture callbacks directly, and this idle then runs whatever those
        // calls and the posted frames queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
