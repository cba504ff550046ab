/*
 * Network phase of a PPP session: every packet, start and timeout check is forwarded to the
 * session's shared IPCP instance. The constructor resets that instance, so entering the phase
 * again restarts negotiation from scratch. shutdown only logs, since PppProtocol.shutdownResources
 * stops IPCP itself.
 */
package ie.evsavia.wapstack.ppp;

import ie.evsavia.wapstack.ppp.ipcp.IPControlProtocol;

import org.apache.log4j.Logger;

public final class PppProtocolNetworkState implements PppProtocolState
{
    private final Logger logger = Logger.getLogger(getClass());
    private final IPControlProtocol ipcpProtocol;

    public PppProtocolNetworkState(PppProtocol pppProtocol)
    {
        this.ipcpProtocol = pppProtocol.getIpcpProtocol();
        ipcpProtocol.reset();
    }

    public void processPacket(PppPacket packet) throws PppProtocolException
    {
        ipcpProtocol.processPacket(packet);
    }

    public void start() throws PppProtocolException
    {
        logger.info("Starting network phase");
        ipcpProtocol.start();
    }

    public void shutdown()
    {
        logger.info("Shutting down network");
    }

    public void checkForTimeouts()
    {
        ipcpProtocol.checkForTimeouts();
    }
}
