package ie.evsavia.wapstack.ppp;

/**
 * High-level state for the PPP protocol
 *
 */
public interface PppProtocolState
{
    /**
     * Called on the PppIncoming thread, while checkForTimeouts runs on the timer thread.
     */
    public void processPacket(PppPacket packet) throws PppProtocolException;

    public void start() throws PppProtocolException;

    public void shutdown();

    /**
     * Called every 500 ms while PppProtocol is connecting or connected.
     */
    public void checkForTimeouts();
}
