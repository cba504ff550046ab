package ie.evsavia.wapstack.ppp;

/**
 * Interface for Network Control Protocols
 *
 */
public interface NetworkControlProtocol
{
    /**
     * Implementations report connect and disconnect to PppProtocol, which counts connected
     * protocols.
     */
    public void processPacket(PppPacket packet) throws PppProtocolException;
}
