package ie.evsavia.wapstack.ppp;

/**
 * Interface that something wishing to handle incoming PPP frames must
 * implement.
 *
 */
public interface FrameHandler
{
    /**
     * frameData starts with the two-octet protocol number, which PppPacket.decode reads.
     */
    public void handleFrame(byte[] frameData);

    /**
     * PppProtocol disconnects here if it is still connected.
     */
    public void onFramingProtocolEnd();
}
