/*
 * Wraps one YUV_420_888 frame together with the capture result of that frame and the
 * characteristics of its camera, so a sample buffer handler can read the frame's exposure in plain
 * units. Each getter reads one key of the result. It returns 0 when the result is null or the key
 * is absent, so a caller cannot tell an unknown value from a real zero.
 */
package api.natsuite.natdevice;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;

/**
 * Camera image with the capture metadata of its frame.
 */
public final class CameraImage {

    /**
     * Create a camera image.
     *
     * @param image YUV_420_888 frame.
     * @param metadata Capture result of the frame, or null when it is not known.
     * @param characteristics Characteristics of the camera that captured the frame.
     */
    public CameraImage (Image image, TotalCaptureResult metadata, CameraCharacteristics characteristics) {
        this.image = image;
        this.metadata = metadata;
        this.characteristics = characteristics;
    }

    /**
     * Get the YUV_420_888 frame.
     * The frame is valid only until the sample buffer handler returns.
     */
    public Image image () {
        return image;
    }

    /**
     * Get the exposure bias of the frame in EV units, or 0 when it is not known.
     */
    public float exposureBias () {
        var evBias = metadata != null ? metadata.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION) : null;
        if (evBias == null)
            return 0;
        // The result holds the bias in whole compensation steps, and the step is a Rational, so a
        // result of -6 at a 1/6 step gives -6 × 1/6 = -1 EV.
        var exposureStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
        return evBias * exposureStep;
    }

    /**
     * Get the exposure duration of the frame in seconds, or 0 when it is not known.
     */
    public float exposureDuration () {
        var duration = metadata != null ? metadata.get(CaptureResult.SENSOR_EXPOSURE_TIME) : null;
        if (duration == null)
            return 0;
        // SENSOR_EXPOSURE_TIME is in nanoseconds, so 250,000,000 becomes 0.25 s.
        return duration / 1e9f;
    }

    /**
     * Get the ISO of the frame, or 0 when it is not known.
     */
    public float ISO () {
        var iso = metadata != null ? metadata.get(CaptureResult.SENSOR_SENSITIVITY) : null;
        if (iso == null)
            return 0;
        return iso;
    }

    private final Image image;
    private final TotalCaptureResult metadata;
    private final CameraCharacteristics characteristics;
}
