// Stand-in camera device for the tests: a camera device is not rebuilt here. Robolectric's own shadow gives empty
// request builders; this one fills what a camera's templates hold and CameraDevice's getters read.
package standin;

import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraDeviceImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

/**
 * Camera device whose capture requests start from a camera's template values.
 */
@Implements(CameraDeviceImpl.class)
public class StandInCameraDevice extends ShadowCameraDeviceImpl {

    @Override
    @Implementation
    protected CaptureRequest.Builder createCaptureRequest (int templateType) {
        var builder = super.createCaptureRequest(templateType);
        // Every template gets these same values here, while a real camera's TEMPLATE_MANUAL turns
        // its automatic controls off.
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
        builder.set(CaptureRequest.CONTROL_AE_LOCK, false);
        builder.set(CaptureRequest.CONTROL_AWB_LOCK, false);
        builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
        return builder;
    }
}
