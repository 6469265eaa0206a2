package api.natsuite.natdevice;

/**
 * Media device that streams sample buffers to a handler.
 */
public interface MediaDevice {

    /**
     * Get a unique identifier for the device.
     */
    String uniqueID ();

    /**
     * Get a human-readable name for the device.
     */
    String name ();

    /**
     * Get the flags describing the device.
     */
    int flags ();

    /**
     * Whether the device is currently running.
     */
    boolean running ();

    /**
     * Start running the device and stream sample buffers to the handler.
     *
     * @param sampleBufferHandler Handler to invoke with sample buffers.
     */
    void startRunning (SampleBufferHandler sampleBufferHandler);

    /**
     * Stop running the device.
     */
    void stopRunning ();
}
