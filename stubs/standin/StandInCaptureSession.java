// Stand-in camera device for the tests: a camera device is not rebuilt here. Robolectric's own capture session drops
// every request; this one keeps them, and each call to playFrame() answers them as a camera would for one frame, with an
// empty partial result and then the total result.
package standin;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Capture session that plays its requests one frame at a time.
 * A new session starts with nothing queued and with no AF or AE state reported.
 */
@Implements(CameraCaptureSessionImpl.class)
public class StandInCaptureSession extends ShadowCameraCaptureSessionImpl {

    /**
     * AF state that the results report, or null for none.
     */
    public static Integer afState;

    /**
     * AE state that the results report, or null for none.
     */
    public static Integer aeState;

    /**
     * Play one frame of the session that was last sent a request: each queued capture, then the repeating request.
     */
    public static void playFrame () {
        var captures = new ArrayList<>(current.captures);
        current.captures.clear();
        for (var capture : captures)
            current.play(capture);
        if (current.repeating != null)
            current.play(current.repeating);
    }

    /**
     * Get the repeating request of the session that was last sent a request, or null when none repeats.
     */
    public static CaptureRequest repeatingRequest () {
        return current.repeating == null ? null : current.repeating.request;
    }

    /**
     * Get the last request that was sent as a single capture.
     */
    public static CaptureRequest lastCapture () {
        return lastCapture;
    }

    /**
     * Create the shadow of a new session, which forgets the states and capture that the last session had.
     */
    public StandInCaptureSession () {
        afState = null;
        aeState = null;
        lastCapture = null;
    }

    @Override
    @Implementation
    protected int setRepeatingRequest (CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        current = this;
        repeating = new Pending(request, callback);
        // A fixed 1 comes back for every request here, while the real session returns a new
        // sequence id each time.
        return 1;
    }

    @Override
    @Implementation
    protected int capture (CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        current = this;
        captures.add(new Pending(request, callback));
        lastCapture = request;
        return 1;
    }

    @Implementation
    protected void stopRepeating () {
        repeating = null;
    }

    private void play (Pending pending) {
        var timestamp = 0L;
        for (var surface : pending.request.getTargets()) {
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
            timestamp = framesPosted.merge(surface, 1L, Long::sum);
        }
        // The timestamp here is the number of frames posted to the request's last target, while a
        // real camera reports a sensor time in nanoseconds.
        var result = TotalCaptureResultBuilder.newBuilder().set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
        if (afState != null)
            result.set(CaptureResult.CONTROL_AF_STATE, afState);
        if (aeState != null)
            result.set(CaptureResult.CONTROL_AE_STATE, aeState);
        copy(pending.request, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, result, CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
        copy(pending.request, CaptureRequest.SENSOR_EXPOSURE_TIME, result, CaptureResult.SENSOR_EXPOSURE_TIME);
        copy(pending.request, CaptureRequest.SENSOR_SENSITIVITY, result, CaptureResult.SENSOR_SENSITIVITY);
        // A partial result that holds no state comes first, as a camera's partial results may leave the states out.
        pending.callback.onCaptureProgressed(realObject, pending.request, new CaptureResult(new CameraMetadataNative(), 0));
        // These callbacks run at once on the thread that calls playFrame and ignore the handler,
        // while a real session posts them to that handler.
        pending.callback.onCaptureCompleted(realObject, pending.request, result.build());
    }

    private static <T> void copy (CaptureRequest request, CaptureRequest.Key<T> from, TotalCaptureResultBuilder result, CaptureResult.Key<T> to) {
        var value = request.get(from);
        if (value != null)
            result.set(to, value);
    }

    private record Pending (CaptureRequest request, CameraCaptureSession.CaptureCallback callback) { }

    @RealObject
    private CameraCaptureSessionImpl realObject;
    private Pending repeating;
    private final List<Pending> captures = new ArrayList<>();
    private final Map<Surface, Long> framesPosted = new HashMap<>();

    private static StandInCaptureSession current;
    private static CaptureRequest lastCapture;
}
