package ie.evsavia.wapstack.ppp;

import java.io.IOException;

/**
 * Interface for framing protocol implementations.
 *
 */
public interface FramingProtocol
{
    /**
     * PppProtocol sets the phone number and frame handler before calling this.
     */
    public void start() throws PppProtocolException;

    public void stop();

    /**
     * Set the {@link FrameHandler} that this object should deliver frames to
     */
    public void setFrameHandler(FrameHandler handler);

    /**
     * packetData is a whole encoded PPP packet. PppProtocol makes these calls one at a time, under
     * its send lock.
     */
    public void writePacket(byte[] packetData) throws IOException;

    /**
     * If the framing protocol supports a call being initiated
     * by the protocol itself then set the phone number to use
     * here.
     */
    public void setDialupPhoneNumber(String number);
}
