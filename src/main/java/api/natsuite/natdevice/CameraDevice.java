package api.natsuite.natdevice;

import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Camera media device.
 * This also allows for controlling exposure bias / duration / ISO, flash, and focus point.
 */
public final class CameraDevice implements MediaDevice {

    /*
    Flags
    */

    /**
     * Camera provides front-facing video.
     */
    public static final int FRONT_FACING = 0x40;

    /**
     * Camera has a flash module that supports ON, OFF, or AUTO modes.
     */
    public static final int FLASH_SUPPORTED = 0x80;

    /**
     * Camera has a torch that can be enabled.
     */
    public static final int TORCH_SUPPORTED = 0x100;

    /**
     * Camera supports focus events.
     */
    public static final int FOCUS_POINT_SUPPORTED = 0x400;

    /**
     * Camera supports focus lock.
     */
    public static final int FOCUS_LOCK_SUPPORTED = 0x1000;

    /**
     * Camera supports `EXPOSURE_MODE_LOCKED`.
     */
    public static final int LOCKED_EXPOSURE_SUPPORTED = 0x800;

    /**
     * Camera supports `EXPOSURE_MODE_MANUAL`.
     */
    public static final int MANUAL_EXPOSURE_SUPPORTED = 0x4000;

    /**
     * Camera supports exposure events.
     */
    public static final int EXPOSURE_POINT_SUPPORTED = 0x200;

    /**
     * Camera supports white balance lock.
     */
    public static final int WHITE_BALANCE_LOCK_SUPPORTED = 0x2000;

    /*
    Flash mode
    */

    /**
     * Do not use flash when capturing photos.
     */
    public static final int FLASH_OFF = 0x0;

    /**
     * Always use flash when capturing photos.
     */
    public static final int FLASH_ON = 0x1;

    /**
     * Automatically use flash in low-light conditions when capturing photos.
     */
    public static final int FLASH_AUTO = 0x2;

    /*
    Exposure Mode
    */

    /**
     * Continuous automatic exposure.
     */
    public static final int EXPOSURE_MODE_CONTINUOUS = 0x0;

    /**
     * Camera locks current exposure settings.
     */
    public static final int EXPOSURE_MODE_LOCKED = 0x1;

    /**
     * Exposure duration and ISO are manually set with `setExposureDuration`.
     */
    public static final int EXPOSURE_MODE_MANUAL = 0x2;

    static {
        System.loadLibrary("NatDevice");
    }

    /**
     * Get all available camera devices.
     */
    public static CameraDevice[] devices () {
        try {
            // The Application is reached through ActivityThread by reflection because this factory
            // takes no Context. Any failure yields an empty array.
            var thread = Class.forName("android.app.ActivityThread");
            var method = thread.getMethod("currentApplication");
            var application = (Application)method.invoke(null);
            var cameraManager = (CameraManager)application.getSystemService(Context.CAMERA_SERVICE);
            var cameras = new ArrayList<CameraDevice>();
            for (var cameraId : cameraManager.getCameraIdList()) {
                var cameraInfo = cameraManager.getCameraCharacteristics(cameraId);
                var map = cameraInfo.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // Only cameras that can output YUV_420_888 are listed, because both image readers
                // use that format.
                if (!map.isOutputSupportedFor(ImageFormat.YUV_420_888))
                    continue;
                cameras.add(new CameraDevice(cameraId, cameraInfo, cameraManager));
            }
            return cameras.toArray(new CameraDevice[0]);
        } catch (Exception ex) {
            Log.e("NatML", "Failed to inspect device for cameras", ex);
            return new CameraDevice[0];
        }
    }

    /**
     * Get a unique identifier for the camera.
     */
    @Override
    public String uniqueID () {
        return cameraId;
    }

    /**
     * Get a human-readable name for the camera.
     */
    @Override
    public String name () {
        return cameraId;
    }

    /**
     * Get the flags describing the input device.
     */
    @Override
    public int flags () {
        // Bit 0x1 is always set for every camera. FRONT_FACING is added only for front lenses.
        int flags = (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) ? FRONT_FACING | 1 : 1;
        if (characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))
            flags |= FLASH_SUPPORTED | TORCH_SUPPORTED;
        if (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) > 0)
            flags |= EXPOSURE_POINT_SUPPORTED;
        if (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0)
            flags |= FOCUS_POINT_SUPPORTED;
        if (characteristics.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE))
            flags |= LOCKED_EXPOSURE_SUPPORTED;
        var aeModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        if (Arrays.stream(aeModes).anyMatch(mode -> (mode == CameraMetadata.CONTROL_AE_MODE_OFF)))
            flags |= MANUAL_EXPOSURE_SUPPORTED;
        var afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        // Either OFF or AUTO mode counts as support for focus lock.
        if (Arrays.stream(afModes).anyMatch(mode -> (mode == CameraMetadata.CONTROL_AF_MODE_OFF || mode == CameraMetadata.CONTROL_AF_MODE_AUTO)))
            flags |= FOCUS_LOCK_SUPPORTED;
        if (characteristics.get(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE))
            flags |= WHITE_BALANCE_LOCK_SUPPORTED;
        return flags;
    }

    /**
     * Get the horizontal field-of-view of the camera in degrees.
     */
    public float horizontalFOV () {
        // The first listed focal length is used. Example: a 6.4 mm wide sensor with a 4.0 mm lens
        // gives 2 * atan(6.4 / 8.0), which is about 77.3 degrees.
        var focalLength = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
        var sensorWidth = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE).getWidth();
        return (float)(2 * Math.toDegrees(Math.atan(sensorWidth / (2.0 * focalLength))));
    }

    /**
     * Get the vertical field-of-view of the camera in degrees.
     */
    public float verticalFOV () {
        var focalLength = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
        var sensorHeight = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE).getHeight();
        return (float)(2 * Math.toDegrees(Math.atan(sensorHeight / (2.0 * focalLength))));
    }

    /**
     * Minimum allowable exposure bias for camera in EV units.
     */
    public float minExposureBias () {
        var exposureStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
        var exposureBiasRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        // The range is in compensation steps, so it is scaled to EV units. Example: -12 steps at
        // 1/6 EV per step gives -2 EV.
        return exposureStep * exposureBiasRange.getLower();
    }

    /**
     * Maximum allowable exposure bias for camera in EV units.
     */
    public float maxExposureBias () {
        var exposureStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
        var exposureBiasRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        return exposureStep * exposureBiasRange.getUpper();
    }

    /**
     * Minimum allowable exposure duration for camera in seconds.
     */
    public float minExposureDuration () {
        var range = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        // Returns 0 when the device does not report the range.
        if (range == null)
            return 0;
        // The sensor range is in nanoseconds. Dividing by 1e9 converts it to seconds.
        return range.getLower() / 1e9f;
    }

    /**
     * Maximum allowable exposure duration for camera in seconds.
     */
    public float maxExposureDuration () {
        var range = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        if (range == null)
            return 0;
        return range.getUpper() / 1e9f;
    }

    /**
     * Minimum allowable ISO for camera.
     */
    public float minISO () {
        var range = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        if (range == null)
            return 0;
        return range.getLower();
    }

    /**
     * Maximum allowable ISO for camera.
     */
    public float maxISO () {
        var range = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        if (range == null)
            return 0;
        return range.getUpper();
    }

    /**
     * Get the maximum allowable zoom ratio for camera.
     */
    public float maxZoomRatio () {
        return characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
    }

    /**
     * Get or set the preview resolution for the camera.
     * This has no effect while the camera is running.
     */
    public Size previewResolution () {
        return previewSize;
    }
    public void setPreviewResolution (int width, int height) {
        var outputSizes = configurationMap.getOutputSizes(ImageFormat.YUV_420_888);
        previewSize = closestResolution(outputSizes, width, height);
        Log.v("NatML", "CameraDevice " + uniqueID() + " preview resolution set to " + previewSize.toString());
    }

    /**
     * Get or set the photo capture resolution for the camera.
     * This has no effect while the camera is running.
     */
    public Size photoResolution () {
        return photoSize;
    }
    public void setPhotoResolution (int width, int height) {
        // The photo size is chosen from the YUV_420_888 sizes, the format of the photo reader.
        var outputSizes = configurationMap.getOutputSizes(ImageFormat.YUV_420_888);
        photoSize = closestResolution(outputSizes, width, height);
        Log.v("NatML", "CameraDevice " + uniqueID() + " photo resolution set to " + photoSize.toString());
    }

    /**
     * Get or set the preview frame rate for the camera.
     * The closest supported frame rate range is chosen.
     */
    public int frameRate () {
        return framerate.getUpper();
    }
    public void setFrameRate (int targetFps) {
        var ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        this.framerate = ranges[0];
        // Score is the distance from the target to the range's upper bound, minus the width of the
        // range. A wider range therefore wins a tie on the upper bound. Example with a target of
        // 30: [15,30] scores 0 - 15 = -15, which beats [30,30] at 0 - 0 = 0.
        int bestDistance = Math.abs(targetFps - this.framerate.getUpper()) - (this.framerate.getUpper() - this.framerate.getLower());
        for (var i = 1; i < ranges.length; ++i) {
            var range = ranges[i];
            int distance = Math.abs(targetFps - range.getUpper()) - (range.getUpper() - range.getLower());
            // A strict less-than means the earliest listed range wins among equal scores.
            if (distance < bestDistance) {
                this.framerate = range;
                bestDistance = distance;
            }
        }
        Log.d("NatML", "CameraDevice " + uniqueID() + " framerate set to " + this.framerate.toString());
    }

    /**
     * Get or set the exposure mode of the camera.
     * Default value is `EXPOSURE_MODE_CONTINUOUS`.
     */
    public int exposureMode () {
        if (previewBuilder == null)
            return EXPOSURE_MODE_CONTINUOUS;
        if (previewBuilder.get(CaptureRequest.CONTROL_AE_MODE) == CaptureRequest.CONTROL_AE_MODE_OFF)
            return EXPOSURE_MODE_MANUAL;
        if (previewBuilder.get(CaptureRequest.CONTROL_AE_LOCK))
            return EXPOSURE_MODE_LOCKED;
        return EXPOSURE_MODE_CONTINUOUS;
    }
    public void setExposureMode (int value) {
        if (previewBuilder == null)
            return;
        switch (value) {
            case EXPOSURE_MODE_CONTINUOUS -> {
                previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                previewBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
                photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                photoBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
            }
            case EXPOSURE_MODE_LOCKED -> {
                previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                previewBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
                photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                photoBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
            }
            case EXPOSURE_MODE_MANUAL -> {
                previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
                photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
            }
        }
        try {
            captureSession.setRepeatingRequest(previewBuilder.build(), captureCallback, null);
        } catch (Exception ex) {
            Log.e("NatML", "CameraDevice " + uniqueID() + " failed to set exposure mode", ex);
        }
    }

    /**
     * Get or set the exposure bias.
     */
    public float exposureBias () {
        if (previewBuilder == null)
            return 0;
        var evBias = previewBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        if (evBias == null)
            return 0;
        var exposureStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
        return evBias * exposureStep;
    }
    public void setExposureBias (float value) {
        try {
            var step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
            // EV is converted to whole steps, truncating toward zero. Example: 0.5 EV at a 1/3 EV
            // step gives 1 step, not 1.5.
            previewBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int)(value / step));
            photoBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int)(value / step));
            captureSession.setRepeatingRequest(previewBuilder.build(), captureCallback, null);
        } catch (Exception ex) {
            Log.e("NatML", "CameraDevice " + uniqueID() + " failed to set exposure bias", ex);
        }
    }

    /**
     * Set the exposure point.
     * This issues an exposure event with a metering region around the point.
     * Exposure point coordinates must be in the range (0.f, 0.f) -> (1.f, 1.f).
     */
    public void setExposurePoint (float x, float y) {
        if (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) == 0)
            return;
        try {
            var sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            var w = sensorSize.width();
            var h = sensorSize.height();
            var cx = x * w;
            var cy = y * h;
            // The metering box is a fixed 300 x 300 in active-array pixels around the point. Only
            // the top-left corner is clamped at 0, so near the right or bottom edge the box can
            // extend past the array.
            var dim = 300;
            var dx = dim / 2;
            var dy = dx;
            var rectangle = new MeteringRectangle(
                (int)Math.max(cx - dx, 0), (int)Math.max(cy - dy, 0), dim, dim, MeteringRectangle.METERING_WEIGHT_MAX - 1
            );
            previewBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[] { rectangle });
            previewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
            // The AE regions are sent as the repeating request, so every preview frame meters there.
            captureSession.setRepeatingRequest(previewBuilder.build(), captureCallback, null);
        } catch (Exception ex) {
            Log.e("NatML", "CameraDevice " + uniqueID() + " failed to issue exposure event", ex);
        }
    }

    /**
     * Set the exposure duration and ISO for the camera.
     * This turns off automatic exposure.
     * Exposure duration must be in the range `[minExposureDuration, maxExposureDuration]` and
     * ISO must be in the range `[minISO, maxISO]`.
     */
    public void setExposureDuration (float duration, float iso) {
        if (previewBuilder == null)
            return;
        for (var builder : new CaptureRequest.Builder[] { previewBuilder, photoBuilder }) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            // Seconds are converted to nanoseconds. Example: 0.01 s becomes 10,000,000 ns.
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, (long)(duration * 1e9));
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, (int)iso);
        }
        try {
            captureSession.setRepeatingRequest(previewBuilder.build(), captureCallback, null);
        } catch (Exception ex) {
            Log.e("NatML", "CameraDevice " + uniqueID() + " failed to set exposure duration", ex);
        }
    }

    /**
     * Get or set the camera flash mode.
     * Flash applies to photo capture.
     */
    public int flashMode () {
        if (!characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))
            return FLASH_OFF;
        if (photoBuilder == null)
            return FLASH_OFF;
        // AUTO is recognized by the AE mode. ON is recognized by the single-flash mode.
        if (photoBuilder.get(CaptureRequest.CONTROL_AE_MODE) == CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)
            return FLASH_AUTO;
        if (photoBuilder.get(CaptureRequest.FLASH_MODE) == CaptureRequest.FLASH_MODE_SINGLE)
            return FLASH_ON;
        return FLASH_OFF;
    }
    /**
     * This only changes the photo builder. Nothing is resubmitted, and the value is used on the
     * next capturePhoto.
     */
    public void setFlashMode (int value) {
        try {
            switch (value) {
                case FLASH_OFF -> {
                    photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    photoBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                }
                case FLASH_ON -> {
                    photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    photoBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
                }
                case FLASH_AUTO -> {
                    photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                    photoBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                }
            }
        } catch (Exception ex) {
            Log.e("NatML", "CameraDevice " + uniqueID() + " failed to set flash mode", ex);
        }
    }

    /**
     * Get or set the focus lock.
     */
    public boolean focusLock () {
        if (previewBuilder == null)
            return false;
        var currentMode = previewBuilder.get(CaptureRequest.CONTROL_AF_MODE);
        var isAutoMode = (currentMode == CameraMetadata.CONTROL_AF_MODE_AUTO);
        var isFixedFocus = (currentMode == CameraMetadata.CONTROL_AF_MODE_OFF);
        return isAutoMode || isFixedFocus;
    }
    public void setFocusLock (boolean value) {
        // Locking focus sets AF to OFF. Unlocking sets continuous-picture AF. The mode is
        // remembered so it can be restored after a focus-point event.
        focusMode = value ? CameraMetadata.CONTROL_AF_MODE_OFF : CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
        try {
            previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, focusMode);
            captureSession.setRepeatingRequest(previewBuilder.build(), captureCallback, null);
        } catch (Exception ex) {
            Log.e("NatML", "CameraDevice " + uniqueID() + " failed to set focus lock", ex);
        }
    }

    /**
     * Set the focus point.
     * This issues an autofocus event that will temporarily trigger a set of regions on the frame to have autofocus.
     * Focus point coordinates must be in the range (0.f, 0.f) -> (1.f, 1.f).
     */
    public void setFocusPoint (float x, float y) {
        if (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) == 0)
            return;
        if (previewBuilder == null)
            return;
        if (previewState != STATE_PREVIEW)
            return;
        var sensorSize = this.characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        var w = sensorSize.width();
        var h = sensorSize.height();
        var cx = x * w;
        var cy = y * h;
        var dim = 300;
        var dx = dim / 2;
        var dy = dx;
        var rectangle = new MeteringRectangle(
            (int)Math.max(cx - dx, 0), (int)Math.max(cy - dy, 0), dim, dim, MeteringRectangle.METERING_WEIGHT_MAX - 1
        );
        // Repeating is stopped first so the cancel and the trigger below are not mixed with the
        // ongoing preview requests.
        try {
            captureSession.stopRepeating();
        } catch (CameraAccessException ex) {
            Log.e("NatML", "CameraDevice " + uniqueID() + " failed to stop preview for focus event", ex);
            return;
        }
        // The AF trigger is cancelled and AF is set to OFF first, clearing any earlier focus sweep
        // before the new region is triggered.
        previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
        try {
            captureSession.capture(previewBuilder.build(), captureCallback, null);
        } catch (CameraAccessException ex) {
            Log.e("NatML", "CameraDevice " + uniqueID() + " failed to set control mode for focus event", ex);
            return;
        }
        previewBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[] { rectangle });
        previewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
        previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        // Only this AF-start request carries FOCUS_TAG: the tag is cleared once it is sent.
        previewBuilder.setTag(FOCUS_TAG);
        try {
            // The state is set before capture so that the callback for this request already sees
            // the waiting state.
            previewState = STATE_WAITING_FOCUS_POINT;
            captureSession.capture(previewBuilder.build(), captureCallback, null);
        } catch (CameraAccessException ex) {
            Log.e("NatML", "CameraDevice " + uniqueID() + " failed to issue focus event", ex);
        }
        previewBuilder.setTag(null);
    }

    /**
     * Get or set the camera light.
     * When the camera is not running, this uses the camera manager's torch mode.
     * Default value is false.
     */
    public boolean torchEnabled () {
        return torchEnabled;
    }
    public void setTorchEnabled (boolean value) {
        if (previewBuilder != null) {
            // While the session exists, torch is driven through the preview request. Otherwise the
            // CameraManager torch API is used.
            var mode = value ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF;
            previewBuilder.set(CaptureRequest.FLASH_MODE, mode);
            try {
                captureSession.setRepeatingRequest(previewBuilder.build(), captureCallback, null);
                // The stored flag changes only when the request succeeds.
                torchEnabled = value;
            } catch (CameraAccessException ex) {
                Log.e("NatML", "CameraDevice " + uniqueID() + " failed to set torch mode", ex);
            }
        } else {
            try {
                manager.setTorchMode(cameraId, value);
                torchEnabled = value;
            } catch (CameraAccessException ex) {
                Log.e("NatML", "CameraDevice " + uniqueID() + " failed to set torch mode", ex);
            }
        }
    }

    /**
     * Get or set the white balance lock for the camera.
     * Default value is false.
     */
    public boolean whiteBalanceLock () {
        if (previewBuilder == null)
            return false;
        return previewBuilder.get(CaptureRequest.CONTROL_AWB_LOCK);
    }
    public void setWhiteBalanceLock (boolean value) {
        try {
            previewBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, value);
            photoBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, value);
            captureSession.setRepeatingRequest(previewBuilder.build(), captureCallback, null);
        } catch (Exception ex) {
            Log.e("NatML", "CameraDevice " + uniqueID() + " failed to set white balance lock", ex);
        }
    }

    /**
     * Get or set the camera zoom ratio.
     * The maximum allowable zoom ratio can be read from `maxZoomRatio`.
     * Default value is 1.0.
     */
    public float zoomRatio () {
        try {
            var sensorSize = this.characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            var activeWidth = (float)sensorSize.width();
            var cropWidth = previewBuilder.get(CaptureRequest.SCALER_CROP_REGION).width();
            // Zoom is the active width divided by the crop width. Example: 4000 / 2000 gives 2.0.
            // Any failure, such as no builder or no crop region, reads as 1.
            return activeWidth / cropWidth;
        } catch (Exception ex) {
            return 1;
        }
    }
    public void setZoomRatio (float value) {
        try {
            var sensorSize = this.characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            var cropWidth = sensorSize.width() / value;
            var cropHeight = sensorSize.height() / value;
            // A centered crop of size / value. Example: a 4000 x 3000 array at 2x gives a 2000 x
            // 1500 crop at (1000, 750).
            var cropX = (sensorSize.width() - cropWidth) / 2;
            var cropY = (sensorSize.height() - cropHeight) / 2;
            var cropRegion = new Rect((int)cropX, (int)cropY, (int)(cropX + cropWidth), (int)(cropY + cropHeight));
            previewBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            photoBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            captureSession.setRepeatingRequest(previewBuilder.build(), captureCallback, null);
        } catch (Exception ex) {
            Log.e("NatML", "CameraDevice " + uniqueID() + " failed to set zoom ratio", ex);
        }
    }

    /**
     * Whether the camera is currently running.
     */
    @Override
    public boolean running () {
        return captureSession != null;
    }

    /**
     * Start running the camera and stream sample buffers to the NatML pipeline.
     * Sample buffers are delivered on the calling thread's looper.
     *
     * @param sampleBufferHandler Handler to invoke with sample buffers.
     */
    @Override
    public void startRunning (SampleBufferHandler sampleBufferHandler) {
        // Make handlers
        var mainHandler = new Handler(Looper.getMainLooper());
        // Sample buffers are delivered on the caller's looper. The calling thread must therefore
        // have a Looper, or Looper.myLooper() is null.
        this.delegateHandler = new Handler(Looper.myLooper());
        // Create preview reader
        var previewReader = ImageReader.newInstance(
            previewSize.getWidth(),
            previewSize.getHeight(),
            ImageFormat.YUV_420_888,
            3
        );
        // Create photo reader
        var photoReader = ImageReader.newInstance(
            photoSize.getWidth(),
            photoSize.getHeight(),
            ImageFormat.YUV_420_888,
            2
        );
        // Listen for sample buffers
        previewReader.setOnImageAvailableListener(reader -> {
            var image = reader.acquireLatestImage();
            if (image == null)
                return;
            var cameraMetadata = metadata.get(image.getTimestamp());
            var sampleBuffer = new CameraImage(image, cameraMetadata, characteristics);
            sampleBufferHandler.onSampleBuffer(sampleBuffer);
            // The image is closed after the handler returns. The handler must finish with the
            // buffer synchronously.
            image.close();
        }, this.delegateHandler);
        photoReader.setOnImageAvailableListener(reader -> {
            var image = reader.acquireLatestImage();
            if (image == null)
                return;
            var cameraMetadata = metadata.get(image.getTimestamp());
            var sampleBuffer = new CameraImage(image, cameraMetadata, characteristics);
            photoHandler.onSampleBuffer(sampleBuffer);
            image.close();
        }, this.delegateHandler);
        // Open camera
        try {
            manager.openCamera(cameraId, new android.hardware.camera2.CameraDevice.StateCallback() {
                @Override
                public void onOpened (android.hardware.camera2.CameraDevice device) {
                    // Build preview and photo session
                    CaptureRequest.Builder previewBuilder, photoBuilder;
                    try {
                        previewBuilder = device.createCaptureRequest(android.hardware.camera2.CameraDevice.TEMPLATE_PREVIEW);
                        photoBuilder = device.createCaptureRequest(android.hardware.camera2.CameraDevice.TEMPLATE_STILL_CAPTURE);
                    } catch (CameraAccessException ex) {
                        Log.e("NatML", "CameraDevice " + uniqueID() + " failed to build preview session", ex);
                        previewReader.close();
                        photoReader.close();
                        return;
                    }
                    previewBuilder.addTarget(previewReader.getSurface());
                    photoBuilder.addTarget(photoReader.getSurface());
                    // Configure preview session creation
                    var configuration = Arrays.asList(previewReader.getSurface(), photoReader.getSurface());
                    var callback = new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured (CameraCaptureSession session) {
                            previewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                            // The target FPS range is applied only here at session start, so
                            // setFrameRate while the camera is running does not reach the live
                            // preview.
                            previewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, framerate);
                            try {
                                // The state is set before the first repeating request so that
                                // early callbacks see STATE_PREVIEW.
                                previewState = STATE_PREVIEW;
                                session.setRepeatingRequest(previewBuilder.build(), captureCallback, null);
                                // Save objects
                                captureSession = session;
                                CameraDevice.this.previewBuilder = previewBuilder;
                                CameraDevice.this.photoBuilder = photoBuilder;
                                // The metadata map is created only once the session is configured.
                                // onCaptureCompleted uses it, so it must exist before any result
                                // is delivered.
                                // Results are stored on the main and caller threads, where capture
                                // callbacks arrive, and read on the caller's, so it is synchronized.
                                CameraDevice.this.metadata = Collections.synchronizedSortedMap(new TreeMap<>());
                                Log.v("NatML", "CameraDevice " + uniqueID() + " started preview");
                            } catch (CameraAccessException ex) {
                                previewReader.close();
                                photoReader.close();
                                Log.e("NatML", "CameraDevice " + uniqueID() + " failed to start preview", ex);
                            }
                        }
                        @Override
                        public void onConfigureFailed (CameraCaptureSession session) {
                            previewReader.close();
                            photoReader.close();
                            Log.e("NatML", "CameraDevice " + uniqueID() + " failed to configure capture session to start preview");
                        }
                    };
                    try {
                        // Session and device state callbacks run on the main thread. Image
                        // callbacks run on the delegate handler.
                        device.createCaptureSession(configuration, callback, mainHandler);
                    } catch (CameraAccessException ex) {
                        previewReader.close();
                        photoReader.close();
                        Log.e("NatML", "CameraDevice " + uniqueID() + " failed to create capture session to start preview", ex);
                    }
                }
                @Override
                public void onClosed (android.hardware.camera2.CameraDevice device) {
                    previewReader.close();
                    photoReader.close();
                }
                @Override
                public void onDisconnected (android.hardware.camera2.CameraDevice device) {
                    // A disconnect or error closes the device and readers, and clears the session
                    // and builders as stopRunning does, so running() reports false afterwards.
                    device.close();
                    previewReader.close();
                    photoReader.close();
                    captureSession = null;
                    CameraDevice.this.previewBuilder = null;
                    CameraDevice.this.photoBuilder = null;
                    Log.e("NatML", "CameraDevice " + uniqueID() + " disconnected");
                }
                @Override
                public void onError (android.hardware.camera2.CameraDevice device, int error) {
                    device.close();
                    previewReader.close();
                    photoReader.close();
                    captureSession = null;
                    CameraDevice.this.previewBuilder = null;
                    CameraDevice.this.photoBuilder = null;
                    Log.e("NatML", "CameraDevice " + uniqueID() + " encountered error:" + error);
                }
            }, mainHandler);
        } catch (CameraAccessException ex) {
            previewReader.close();
            photoReader.close();
            Log.e("NatML", "CameraDevice " + uniqueID() + " failed to acquire hardware connection", ex);
        } catch (SecurityException ex) {
            previewReader.close();
            photoReader.close();
            Log.e("NatML", "CameraDevice " + uniqueID() + " failed to acquire hardware connection due to permissions error", ex);
        }
    }

    /**
     * Stop running the camera.
     */
    @Override
    public void stopRunning () {
        try {
            captureSession.stopRepeating();
            captureSession.getDevice().close();
            Log.v("NatML", "CameraDevice " + uniqueID() + " stopped preview");
        } catch (Exception ex) {
            Log.e("NatML", "CameraDevice " + uniqueID() + " failed to stop preview", ex);
        } finally {
            // The fields are cleared even when stopping throws, so the getters fall back to their
            // defaults afterwards.
            captureSession = null;
            previewBuilder = null;
            photoBuilder = null;
        }
    }

    /**
     * Capture a high-resolution photo from the camera.
     *
     * @param photoHandler Handler to invoke with photo sample buffer.
     */
    public void capturePhoto (SampleBufferHandler photoHandler) {
        try {
            // Save photo handler
            this.photoHandler = photoHandler;
            // Trigger autofocus
            previewState = STATE_WAITING_FOCUS_LOCK;
            previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            captureSession.capture(previewBuilder.build(), captureCallback, null);
        } catch (CameraAccessException ex) {
            Log.e("NatML", "CameraDevice " + cameraId + " failed to trigger autofocus for photo capture", ex);
        }
    }

    /*
    Internal
    */

    private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        private int stateCounter = 0;
        private synchronized void process (CaptureRequest request, CaptureResult result) {
            var afState = result.get(CaptureResult.CONTROL_AF_STATE);
            var aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            // A partial result may leave out the AF or AE state, so it is left to the total
            // result, where a missing state means the device reports none.
            if (!(result instanceof TotalCaptureResult) && (afState == null || aeState == null))
                return;
            switch (previewState) {
                case STATE_PREVIEW: break;
                // Only the result of the tagged AF-start request ends the focus-point wait.
                // Results from other in-flight requests are ignored.
                case STATE_WAITING_FOCUS_POINT: {
                    if (FOCUS_TAG.equals(request.getTag()))
                        resumeAutoFocus();
                } break;
                // A null AF state means the device reports no autofocus, so the photo is taken at
                // once. Any settled or inactive AF state moves on to AE. If AE has already
                // converged, the precapture metering sequence is skipped.
                case STATE_WAITING_FOCUS_LOCK: {
                    if (afState == null) {
                        capturePhoto();
                    }
                    else if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                             afState == CaptureRequest.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED ||
                             afState == CaptureRequest.CONTROL_AF_STATE_PASSIVE_FOCUSED ||
                             afState == CaptureRequest.CONTROL_AF_STATE_INACTIVE ||
                             afState == CaptureRequest.CONTROL_AF_STATE_PASSIVE_UNFOCUSED) {
                        if (aeState == null || aeState == CaptureRequest.CONTROL_AE_STATE_CONVERGED)
                            capturePhoto();
                        else
                            preCapturePhoto();
                    }
                } break;
                case STATE_WAITING_PRECAPTURE: {
                    // Each state waits at most about 90 callbacks, counting partial and total
                    // results. After that it moves on anyway, so a device whose AE state never
                    // settles still gets its photo taken.
                    if (aeState == null || aeState == CaptureRequest.CONTROL_AE_STATE_PRECAPTURE || aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED || aeState == CaptureRequest.CONTROL_AE_STATE_CONVERGED || ++stateCounter > 90) {
                        stateCounter = 0;
                        previewState = STATE_WAITING_NON_PRECAPTURE;
                    }
                } break;
                case STATE_WAITING_NON_PRECAPTURE: {
                    // The second phase waits for AE to leave PRECAPTURE. A null AE state, a
                    // non-precapture state or the callback cap all end the wait and fire the still
                    // capture.
                    if (aeState == null || aeState != CaptureRequest.CONTROL_AE_STATE_PRECAPTURE || ++stateCounter > 90)
                        capturePhoto();
                } break;
                // Preview resumes only on the total result of the still capture. A partial result
                // must not restart the repeating request before the photo completes.
                case STATE_PHOTO: {
                    if (result instanceof TotalCaptureResult)
                        resumePreview();
                } break;
            }
        }
        private void capturePhoto () {
            try {
                // The state is set before the capture is sent so that its results are routed to
                // the STATE_PHOTO branch.
                previewState = STATE_PHOTO;
                // The preview repeat is stopped so that only the still request targets the session
                // until resumePreview runs.
                captureSession.stopRepeating();
                captureSession.capture(photoBuilder.build(), this, null);
            } catch (CameraAccessException ex) {
                Log.e("NatML", "CameraDevice " + cameraId + " failed to capture photo", ex);
            }
        }
        private void preCapturePhoto () {
            try {
                previewState = STATE_WAITING_PRECAPTURE;
                stateCounter = 0;
                // The precapture trigger stays set on previewBuilder until resumePreview returns it
                // to IDLE.
                previewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                captureSession.capture(previewBuilder.build(), this, null);
            } catch (CameraAccessException ex) {
                Log.e("NatML", "CameraDevice " + cameraId + " failed to start pre-capture sequence for photo capture", ex);
            }
        }
        private void resumePreview () {
            try {
                previewState = STATE_PREVIEW;
                // The AF and precapture triggers are returned to IDLE so the rebuilt repeating
                // request does not start a new focus sweep or metering sequence on every frame.
                previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                previewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                captureSession.setRepeatingRequest(previewBuilder.build(), this, null);
            } catch (CameraAccessException ex) {
                Log.e("NatML", "CameraDevice " + cameraId + " failed to restart preview after photo capture", ex);
            }
        }
        private void resumeAutoFocus () {
            try {
                previewState = STATE_PREVIEW;
                previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                // Restores the mode chosen by setFocusLock. If setFocusLock was never called,
                // focusMode is null and AF stays in AUTO after a focus point.
                if (focusMode != null)
                    previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, focusMode);
                captureSession.setRepeatingRequest(previewBuilder.build(), this, null);
            } catch (CameraAccessException ex) {
                Log.e("NatML", "CameraDevice " + uniqueID() + " failed to resume autofocus", ex);
            }
        }
        @Override
        public void onCaptureProgressed (CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            // Partial results also drive the state machine, so the AF and AE states can advance
            // before the total result arrives. Partial results are not stored in metadata.
            process(request, partialResult);
        }
        @Override
        public void onCaptureCompleted (CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // Only the 10 newest capture results are kept, with the oldest timestamp evicted
            // first. Frames are matched to their metadata by exact sensor timestamp, so an image
            // that arrives after its result has been evicted gets null metadata.
            while (metadata.size() >= 10)
                metadata.remove(metadata.firstKey());
            var timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
            // Keyed by SENSOR_TIMESTAMP so the image listeners can look results up with
            // Image.getTimestamp(), which holds the same value for the same frame.
            metadata.put(timestamp, result);
            process(request, result);
        }
    };

    /**
     * previewBuilder and photoBuilder are null whenever the camera is not running. Most setters
     * depend on this.
     */
    private CaptureRequest.Builder previewBuilder, photoBuilder;
    private CameraCaptureSession captureSession;
    private Integer focusMode;
    private volatile int previewState;
    private final CameraCharacteristics characteristics;
    private final CameraManager manager;
    private final String cameraId;
    private final StreamConfigurationMap configurationMap;
    private boolean torchEnabled;
    private Size previewSize, photoSize;
    private Range<Integer> framerate;
    private SortedMap<Long, TotalCaptureResult> metadata;
    private SampleBufferHandler photoHandler;
    private Handler delegateHandler;

    private static final int STATE_PREVIEW = 0;
    private static final int STATE_WAITING_FOCUS_POINT = 1;
    private static final int STATE_WAITING_FOCUS_LOCK = 2;
    private static final int STATE_WAITING_PRECAPTURE = 3;
    private static final int STATE_WAITING_NON_PRECAPTURE = 4;
    private static final int STATE_PHOTO = 5;

    private static final String FOCUS_TAG = "NATDEVICE_FOCUS";

    private CameraDevice (String id, CameraCharacteristics characteristics, CameraManager manager) {
        this.cameraId = id;
        this.characteristics = characteristics;
        this.configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        this.manager = manager;
        // The defaults are 720p preview, the largest photo size and 30 fps. The 9999 x 9999 photo
        // request usually matches nothing, so the largest listed size is used.
        setPreviewResolution(1280, 720);
        setPhotoResolution(9999, 9999);
        setFrameRate(30);
    }

    private static Size closestResolution (Size[] sizes, int width, int height) {
        var candidates = new ArrayList<Size>();
        for (var size : sizes) {
            if (size.getWidth() >= width && size.getHeight() >= height)
                candidates.add(size);
        }
        // Areas are compared as long, so large sensor sizes cannot overflow the subtraction.
        Comparator<Size> byArea = (s1, s2) -> Long.signum((long)s1.getWidth() * s1.getHeight() - (long)s2.getWidth() * s2.getHeight());
        // When no size covers the request, the largest listed size is returned. This is the path
        // the 9999 x 9999 photo request relies on.
        if (candidates.size() == 0)
            return Collections.max(Arrays.asList(sizes), byArea);
        // Picks the candidate with the smallest pixel area, so the result is the smallest
        // supported size that covers the request in both width and height.
        return Collections.min(candidates, byArea);
    }
}
