/*
 * Maps each WSP operation onto a WTP transaction to the gateway: connect, get and post send their
 * PDU through invoke, wait for the answer, decode it and check it is the PDU type they expect,
 * while disconnect sends without waiting. An unexpected type is turned into a
 * WtpProtocolException, so callers deal with a single checked exception.
 */
package ie.evsavia.wapstack.wsp;

import ie.evsavia.wapstack.ip.IpAddress;
import ie.evsavia.wapstack.wtp.WtpProtocol;
import ie.evsavia.wapstack.wtp.WtpProtocolException;

/**
 * Connection-oriented WSP over WTP to a WAP gateway on port 9201. Methods are class 2 transactions;
 * Disconnect is class 0. An abort, timeout or interrupt is a WtpProtocolException.
 */
public class WspProtocol {
    public static final int GATEWAY_PORT = 9201;
    private final WtpProtocol wtpProtocol;

    public WspProtocol(WtpProtocol wtpProtocol) {
        this.wtpProtocol = wtpProtocol;
    }

    public WtpProtocol getWtpProtocol() {
        return wtpProtocol;
    }

    /**
     * Opens a session and returns the server session id.
     */
    public long connect(IpAddress gateway, String userAgent) throws WtpProtocolException {
        WspPacket reply = invoke(gateway, new WspConnectPacket(userAgent));
        // A PDU other than ConnectReply, such as a Disconnect from the gateway, counts as a
        // refused session.
        if (!(reply instanceof WspConnectReplyPacket)) throw new WtpProtocolException("Session refused: " + reply);
        return ((WspConnectReplyPacket) reply).getSessionId();
    }

    public WspReplyPacket get(IpAddress gateway, String uri) throws WtpProtocolException {
        return reply(invoke(gateway, new WspGetPacket(uri)));
    }

    public WspReplyPacket post(IpAddress gateway, String uri, String contentType, byte[] data) throws WtpProtocolException {
        return reply(invoke(gateway, new WspPostPacket(uri, contentType, data)));
    }

    public void disconnect(IpAddress gateway, long sessionId) throws WtpProtocolException {
        wtpProtocol.invokeUnreliable(gateway, GATEWAY_PORT, new WspDisconnectPacket(sessionId));
    }

    private WspPacket invoke(IpAddress gateway, WspPacket request) throws WtpProtocolException {
        try {
            // The response data is the bare WSP PDU; decode rejects any type besides ConnectReply,
            // Reply and Disconnect.
            return WspPacket.decode(wtpProtocol.invokeWaitResponse(gateway, GATEWAY_PORT, request).getData());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so code further up still sees that the
            // thread was interrupted.
            Thread.currentThread().interrupt();
            throw new WtpProtocolException("Interrupted waiting for " + request, e);
        }
    }

    private static WspReplyPacket reply(WspPacket packet) throws WtpProtocolException {
        if (!(packet instanceof WspReplyPacket)) throw new WtpProtocolException("Expected a WSP Reply: " + packet);
        return (WspReplyPacket) packet;
    }
}
