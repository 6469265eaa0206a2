/*
 * Checks how CameraDevice.devices() picks cameras from the camera manager. It also checks how a
 * CameraDevice reads its flags, field of view, exposure, ISO and zoom limits, resolutions and
 * frame rate from the characteristics that TestCameras builds. Each test adds cameras by id and
 * compares the values read back with numbers worked out from those characteristics.
 */
package api.natsuite.natdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.util.Range;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraDeviceTest {

    @Test
    public void devicesListsOnlyCamerasWithYuvOutput () {
        TestCameras.add("0", TestCameras.characteristics(new Size(640, 480)));
        var surfaceOnly = ShadowCameraCharacteristics.newCameraCharacteristics();
        // The builder's output size is added with no YUV_420_888 entry, so camera "1" offers no
        // YUV size and is left out of the list.
        var map = StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).build();
        shadowOf(surfaceOnly).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map);
        shadowOf(TestCameras.manager()).addCamera("1", surfaceOnly);
        var ids = Arrays.stream(CameraDevice.devices()).map(CameraDevice::uniqueID).toArray();
        assertArrayEquals(new Object[] { "0" }, ids);
        // A camera without a stream map makes listing fail, which gives no cameras at all
        shadowOf(TestCameras.manager()).addCamera("2", ShadowCameraCharacteristics.newCameraCharacteristics());
        assertEquals(0, CameraDevice.devices().length);
    }

    @Test
    public void describesCamera () {
        var camera = TestCameras.add("0", TestCameras.characteristics(new Size(640, 480)));
        assertEquals("0", camera.name());
        // Each named flag goes with one of the settings in TestCameras.characteristics: facing,
        // flash, AE and AF region counts, AE and AWB lock, and the AE and AF modes. The plain
        // camera below clears all of these and keeps only 0x1.
        assertEquals(0x1 | CameraDevice.FRONT_FACING | CameraDevice.FLASH_SUPPORTED | CameraDevice.TORCH_SUPPORTED | CameraDevice.EXPOSURE_POINT_SUPPORTED
            | CameraDevice.FOCUS_POINT_SUPPORTED | CameraDevice.LOCKED_EXPOSURE_SUPPORTED | CameraDevice.FOCUS_LOCK_SUPPORTED
            | CameraDevice.WHITE_BALANCE_LOCK_SUPPORTED | CameraDevice.MANUAL_EXPOSURE_SUPPORTED, camera.flags());
        // A 4 mm focal length on a 6.4 x 4.8 mm sensor gives 2·atan(3.2/4) ≈ 77.32° across and
        // 2·atan(2.4/4) ≈ 61.93° down.
        assertEquals(77.32f, camera.horizontalFOV(), 0.01f);
        assertEquals(61.93f, camera.verticalFOV(), 0.01f);
        // A compensation range of -12 to 12 steps at 1/6 EV a step gives -2 to 2 EV.
        assertEquals(-2f, camera.minExposureBias(), 1e-6f);
        assertEquals(2f, camera.maxExposureBias(), 1e-6f);
        // An exposure time range of 100,000 to 500,000,000 ns reads as 0.0001 to 0.5 s.
        assertEquals(0.0001f, camera.minExposureDuration(), 1e-9f);
        assertEquals(0.5f, camera.maxExposureDuration(), 1e-6f);
        assertEquals(100f, camera.minISO(), 0f);
        assertEquals(3200f, camera.maxISO(), 0f);
        assertEquals(8f, camera.maxZoomRatio(), 0f);
        // A back camera without those features has bit 0x1 alone, and unreported ranges read 0
        var plain = TestCameras.characteristics(new Size(640, 480));
        var shadow = shadowOf(plain);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 0);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 0);
        shadow.set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, false);
        shadow.set(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE, false);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[] { CameraMetadata.CONTROL_AE_MODE_ON });
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] { CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE });
        shadow.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, null);
        shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, null);
        var back = TestCameras.add("1", plain);
        assertEquals(0x1, back.flags());
        assertEquals(0f, back.minExposureDuration(), 0f);
        assertEquals(0f, back.maxExposureDuration(), 0f);
        assertEquals(0f, back.minISO(), 0f);
        assertEquals(0f, back.maxISO(), 0f);
    }

    @Test
    public void choosesResolutionsAndFrameRate () {
        var camera = TestCameras.add("0", TestCameras.characteristics(new Size(640, 480), new Size(1920, 1080), new Size(1280, 720), new Size(1280, 960)));
        // With nothing requested, the preview gets 1280 x 720, and the photo gets the largest of
        // the four sizes by area, 1920 x 1080.
        assertEquals(new Size(1280, 720), camera.previewResolution());
        assertEquals(new Size(1920, 1080), camera.photoResolution());
        // Both default ranges end at 30. At 30, [30,30] scores 0 - 0 and [15,30] scores 0 - 15, so
        // [15,30] wins and its upper bound, 30, is reported.
        assertEquals(30, camera.frameRate());
        // A request larger than every size gets the largest
        camera.setPreviewResolution(4000, 3000);
        assertEquals(new Size(1920, 1080), camera.previewResolution());
        // The smallest size that covers the request in both width and height
        camera.setPreviewResolution(1000, 700);
        // 1280 x 720 is the smallest size that is at least 1000 wide and 700 high; 1280 x 960 also
        // covers the request but is larger.
        assertEquals(new Size(1280, 720), camera.previewResolution());
        camera.setPhotoResolution(1200, 900);
        // For 1200 x 900, 1280 x 720 is too short, so the choice is 1280 x 960.
        assertEquals(new Size(1280, 960), camera.photoResolution());
        // The score is the distance to the upper bound less the width, so [20,60] beats [30,30] at 30
        @SuppressWarnings("unchecked")
        var ranges = (Range<Integer>[])new Range[] { new Range<>(30, 30), new Range<>(20, 60), new Range<>(5, 15) };
        var characteristics = TestCameras.characteristics(new Size(640, 480));
        shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, ranges);
        var wide = TestCameras.add("1", characteristics);
        assertEquals(60, wide.frameRate());
        // At 10, [30,30] scores 20 - 0 = 20, [20,60] scores 50 - 40 = 10 and [5,15] scores 5 - 10
        // = -5. The lowest score, from [5,15], wins, so 15 is reported.
        wide.setFrameRate(10);
        assertEquals(15, wide.frameRate());
    }
}
