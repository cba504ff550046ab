/*
 * Drives the LCP link establishment phase of a PPP session. start stamps the receive time and
 * sends a Configure-Request with no options. processPacket answers each Configure-Request from the
 * peer with an Ack or a Reject, and checks each Ack from the peer against the id last sent. After
 * this side has both sent an Ack and received a matching one, it moves the PPP object to the
 * authentication phase. checkForTimeouts, when polled, resends the request after five seconds of
 * silence and reports failure after ten.
 */
package ie.evsavia.wapstack.ppp.lcp;

import ie.evsavia.wapstack.ppp.PppPacket;
import ie.evsavia.wapstack.ppp.PppProtocol;
import ie.evsavia.wapstack.ppp.PppProtocolException;
import ie.evsavia.wapstack.ppp.PppProtocolState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class LinkEstablishmentState implements PppProtocolState {
    private Logger logger = Logger.getLogger(getClass());
    private PppProtocol ppp;
    /**
     * The next id to use. It starts at 1 and goes up by one per request, so each resend carries a
     * new id.
     */
    private int configureRequestId = 1;
    /**
     * Only an Ack with this id counts, so a late Ack for an earlier, resent request is dropped.
     */
    private int lastConfigRequestId;
    /**
     * Both flags must be true before checkForCompletion leaves the phase. Nothing here clears
     * either flag once it is set.
     */
    private boolean receivedAck = false;
    private boolean sentAck = false;
    /**
     * Time in milliseconds of the last LCP packet, or of start. Zero means start has not run yet,
     * and the timeout check then does nothing.
     */
    private long lastReceived;

    public LinkEstablishmentState(PppProtocol ppp) {
        this.ppp = ppp;
    }

    public void processPacket(PppPacket packet) throws PppProtocolException {
        if (!(packet instanceof LinkControlProtocolPacket)) {
            logger.info("Discarding non-lcp packet: " + packet);
            return;
        }

        // Any LCP packet resets the timer, including Terminate-Request and other codes that this
        // state otherwise ignores.
        lastReceived = System.currentTimeMillis();

        LinkControlProtocolPacket lcpPacket = (LinkControlProtocolPacket) packet;

        if (lcpPacket instanceof ConfigureRequestPacket) {
            handleConfigRequest((ConfigureRequestPacket) lcpPacket);
        } else if (lcpPacket instanceof ConfigureAckPacket) {
            handleConfigAck((ConfigureAckPacket) lcpPacket);
        }
    }

    private void handleConfigAck(ConfigureAckPacket configureAckPacket) throws PppProtocolException {
        int id = configureAckPacket.getIdentifier();
        // Compares against only the most recent request id, so an Ack that answers an earlier
        // request is discarded.
        if (id == lastConfigRequestId) {
            receivedAck = true;
            logger.debug("Received Config-Ack. " + configureAckPacket);
            logger.info("Received Config-Ack.");
            checkForCompletion();
        } else {
            logger.warn("Discarding config-ack: mismatching id. expected " + lastConfigRequestId + " got " + id);
        }
    }

    private void checkForCompletion() throws PppProtocolException {
        if (receivedAck && sentAck) {
            logger.info("Link Establishment phase successfully completed");
            ppp.gotoAuthenticationPhase();
        }
    }

    private void handleConfigRequest(ConfigureRequestPacket configureRequestPacket) throws PppProtocolException {
        // All or nothing: if any option is unsupported, no option is saved and the Reject echoes
        // only the unsupported ones.
        if (configureRequestPacket.containsUnsupportedOptions()) {
            logger.debug("Some unsupported configuration options requested. Rejecting");
            sendConfigureRejectPacket(configureRequestPacket);
        } else {
            saveConfigOptions(configureRequestPacket);
            sendAckPacket(configureRequestPacket);
        }
    }

    /**
     * Each option records its own value through saveOption. Options that do not override it leave
     * the PPP object unchanged.
     */
    private void saveConfigOptions(ConfigureRequestPacket configureRequestPacket) {
        List options = configureRequestPacket.getOptions();
        for (Iterator iterator = options.iterator(); iterator.hasNext(); ) {
            LcpConfigurationOption option = (LcpConfigurationOption) iterator.next();
            option.saveOption(ppp);
        }
    }

    private void sendConfigureRejectPacket(ConfigureRequestPacket configureRequestPacket) throws PppProtocolException {
        ConfigureRejectPacket configureRejectPacket = new ConfigureRejectPacket(
                configureRequestPacket.getIdentifier(),
                configureRequestPacket.getUnsupportedOptions());
        logger.debug("Rejecting configure request: sending " + configureRejectPacket);
        ppp.sendPacket(configureRejectPacket);
    }

    private void sendAckPacket(ConfigureRequestPacket configureRequestPacket) throws PppProtocolException {
        // The Ack repeats the request's identifier and its option list object, so the same options
        // are written back.
        ConfigureAckPacket configureAckPacket = new ConfigureAckPacket(
                configureRequestPacket.getIdentifier(), configureRequestPacket.getOptions());

        logger.debug("Processing configure request: sending " + configureAckPacket);
        ppp.sendPacket(configureAckPacket);
        // Set only after sendPacket returns, so if sending throws the flag stays false.
        sentAck = true;
        checkForCompletion();
    }

    public void start() throws PppProtocolException {
        logger.info("Entering link establishment phase");
        // Stamping the time here lets checkForTimeouts count silence from the start of the phase.
        lastReceived = System.currentTimeMillis();
        sendConfigRequest();
    }

    private void sendConfigRequest() throws PppProtocolException {
        // Post-increment, so the first call sends id 1 and leaves 2 for the next call.
        lastConfigRequestId = configureRequestId++;
        ppp.sendPacket(new ConfigureRequestPacket(lastConfigRequestId, new ArrayList(0)));
    }

    public void shutdown() {
        logger.debug("Shutting down network");
    }

    public void checkForTimeouts() {
        if (lastReceived == 0) {
            return;
        }
        long timeSinceLastReceivedPacket = System.currentTimeMillis() - lastReceived;
        // Checked in this order so that more than ten seconds of silence fails the link instead of
        // resending. Between five and ten seconds, every poll sends another request with a new id,
        // because a resend does not reset lastReceived. For example, a poll at 6 s resends and a
        // poll at 11 s reports failure.
        if (timeSinceLastReceivedPacket > 10 * 1000) {
            ppp.onPppConnectFailure(new PppProtocolException("No LCP Packet received for " +
                    timeSinceLastReceivedPacket + "ms"));
        } else if (timeSinceLastReceivedPacket > 5 * 1000) {
            // A failed resend is only logged, so polling can go on and the ten-second limit still
            // applies.
            try {
                sendConfigRequest();
            } catch (PppProtocolException e) {
                logger.warn("Could not resend config request", e);
            }
        }
    }
}
