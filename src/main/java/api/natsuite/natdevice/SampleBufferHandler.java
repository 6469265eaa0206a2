package api.natsuite.natdevice;

/**
 * Receives the sample buffers that a media device streams.
 */
public interface SampleBufferHandler {

    /**
     * Invoked with each sample buffer.
     * A camera device hands in a `CameraImage`, valid until this returns.
     *
     * @param sampleBuffer Sample buffer.
     */
    void onSampleBuffer (Object sampleBuffer);
}
