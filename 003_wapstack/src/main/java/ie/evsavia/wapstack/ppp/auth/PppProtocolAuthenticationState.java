/*
 * Runs the PPP authentication phase for one link. start picks the negotiated method: it either
 * sends a PAP request at once or waits for a CHAP challenge. processPacket answers each challenge
 * with an MD5 response. It moves the link to the network phase on CHAP success or PAP acknowledge,
 * and reports a connect failure on PAP negative acknowledge. Both start and every received packet
 * refresh lastReceivedTime, which checkForTimeouts uses to fail the link after more than ten
 * seconds without a packet.
 */
package ie.evsavia.wapstack.ppp.auth;

import ie.evsavia.wapstack.ppp.PppPacket;
import ie.evsavia.wapstack.ppp.PppProtocol;
import ie.evsavia.wapstack.ppp.PppProtocolException;
import ie.evsavia.wapstack.ppp.PppProtocolState;
import ie.evsavia.wapstack.ppp.lcp.AuthenticationProtocolConfigurationOption;
import ie.evsavia.wapstack.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

public final class PppProtocolAuthenticationState implements PppProtocolState {
    private final Logger logger = Logger.getLogger(getClass());
    private final PppProtocol pppProtocol;
    /**
     * Holds the millisecond clock of the last received packet or of start. Zero means start has
     * not run, and the timeout check then does nothing.
     */
    private long lastReceivedTime;

    public PppProtocolAuthenticationState(PppProtocol pppProtocol) {
        this.pppProtocol = pppProtocol;
    }

    public void processPacket(PppPacket packet) throws PppProtocolException {
        logger.debug("Received packet: " + packet);
        // The time is stamped before dispatch, so any packet resets the timeout, even a type that
        // this method otherwise ignores.
        lastReceivedTime = System.currentTimeMillis();
        if (packet instanceof ChapChallengePacket) {
            handleChallenge((ChapChallengePacket) packet);
        } else if (packet instanceof ChapSuccessPacket) {
            logger.info("Authentication success!");
            pppProtocol.gotoNetworkPhase();
        } else if (packet instanceof PapAckPacket) {
            PapAckPacket ackpkt = (PapAckPacket) packet;
            logger.info("Authentication success: " + ackpkt.getMessage());
            pppProtocol.gotoNetworkPhase();
        } else if (packet instanceof PapNackPacket) {
            PapNackPacket nackpkt = (PapNackPacket) packet;
            String message = nackpkt.getMessage();
            logger.info("Authentication failure: " + message);
            pppProtocol.onPppConnectFailure(
                    new PppProtocolException("Authentication failed:" + message));
        }
    }

    private void handleChallenge(ChapChallengePacket pkt) throws PppProtocolException {
        try {
            // CHAP response value is MD5(identifier + secret + challenge)
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // write(int) keeps only the low 8 bits, so an identifier stored negative still adds
            // the right byte. Example: identifier 7, secret "pw" and a 16-byte challenge give 1 +
            // 2 + 16 = 19 bytes to digest.
            baos.write(pkt.getIdentifier());
            baos.write(ByteUtils.getAsciiBytes(getPassword()));
            baos.write(pkt.getChallengeValue());
            byte[] digestInput = baos.toByteArray();
            logger.debug("Need to digest " + digestInput.length + " bytes");
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(digestInput);
            byte[] digest = md.digest();
            logger.debug("Got digest " + ByteUtils.hexString(digest));
            // The response echoes the challenge identifier and carries the 16-byte MD5 digest,
            // with the username as the name.
            pppProtocol.sendPacket(new ChapResponsePacket(pkt.getIdentifier(), getUsername(), digest));
        } catch (IOException e) {
            throw new RuntimeException("IOException from baos", e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("MD5 implementation not available");
        }
    }

    private String getUsername() {
        return pppProtocol.getAuthenticationUsername();
    }

    private String getPassword() {
        return pppProtocol.getAuthenticationPassword();
    }

    public void start() throws PppProtocolException {
        logger.info("Entering Authentication phase");
        lastReceivedTime = System.currentTimeMillis();
        // Any negotiated method other than CHAP is handled as PAP.
        if (pppProtocol.getAuthenticationProtocol() == AuthenticationProtocolConfigurationOption.CHAP_AUTHENTICATION) {
            logger.debug("Awaiting CHAP challenge");
        } else {
            logger.debug("Sending PAP request");
            pppProtocol.sendPacket(new PapRequestPacket(getUsername(), getPassword()));
        }
    }

    public void shutdown() {
        logger.debug("Shutting down network");
    }

    public void checkForTimeouts() {
        if (lastReceivedTime == 0) {
            return;
        }
        long noCommsDuration = System.currentTimeMillis() - lastReceivedTime;
        // The limit is strictly more than 10 000 ms, so a gap of exactly ten seconds still passes.
        if (noCommsDuration > 10 * 1000) {
            pppProtocol.onPppConnectFailure(new PppProtocolException("No Auth Packet received for " + noCommsDuration + "ms"));
        }
    }
}
