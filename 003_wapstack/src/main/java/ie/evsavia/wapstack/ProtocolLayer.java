package ie.evsavia.wapstack;

/**
 * Interface to flag a given class as a protocol layer
 *
 */
public interface ProtocolLayer {

    /**
     * Initialise this protocol layer.
     */
    void initialise();

    /**
     * Shutdown this protocol layer.
     */
    void shutdown();
}
