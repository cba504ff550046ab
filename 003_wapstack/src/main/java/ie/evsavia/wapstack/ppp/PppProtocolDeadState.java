/*
 * Initial and fallback session state: it logs and drops every incoming packet, and its start,
 * shutdown and timeout checks do nothing beyond logging.
 */
package ie.evsavia.wapstack.ppp;

import org.apache.log4j.Logger;

public final class PppProtocolDeadState implements PppProtocolState
{
    private final Logger logger = Logger.getLogger(getClass());

    public void processPacket(PppPacket packet)
    {
        logger.debug("Discarding packet "+packet);
    }

    public void start()
    {
        // Nothing to do here
    }

    public void shutdown()
    {
        logger.debug("Shutting down network");
    }

    public void checkForTimeouts()
    {
        // Nothing to do in dead state
    }
}
