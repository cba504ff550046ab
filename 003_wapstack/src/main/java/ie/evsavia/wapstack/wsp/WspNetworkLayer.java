package ie.evsavia.wapstack.wsp;

import ie.evsavia.wapstack.ip.IpAddress;
import ie.evsavia.wapstack.ip.IpProtocol;
import ie.evsavia.wapstack.ip.IpProtocolEventListener;
import ie.evsavia.wapstack.ip.NetworkInterface;
import ie.evsavia.wapstack.wtp.WtpProtocolException;

import org.apache.log4j.Logger;

/**
 * One WSP session with the WAP gateway: opened on the first request, forgotten when the IP interface
 * drops or a request fails. Requests go one at a time.
 */
public class WspNetworkLayer {
    private static final String DEFAULT_USER_AGENT = "ie.evsavia.wapstack";
    private final Logger logger = Logger.getLogger(getClass());
    private final WspProtocol wspProtocol;
    private volatile IpAddress ipAddress;
    private volatile String userAgent = DEFAULT_USER_AGENT;
    /**
     * The server session id, or -1 when no session is open.
     */
    private volatile long sessionId = -1;

    public WspNetworkLayer(WspProtocol wspProtocol, IpAddress ipAddress) {
        this.wspProtocol = wspProtocol;
        this.ipAddress = ipAddress;
        getIpProtocol().addEventListener(new IpProtocolEventListener() {
            public void onNetworkInterfaceConnected(IpProtocol ipProtocol, NetworkInterface networkInterface) {
            }

            public void onNetworkInterfaceDisconnected(IpProtocol ipProtocol, NetworkInterface networkInterface) {
                sessionId = -1;
            }
        });
    }

    private IpProtocol getIpProtocol() {
        return wspProtocol.getWtpProtocol().getIpProtocol();
    }

    /**
     * Used from the next session on; null gives a minimal default.
     */
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent == null ? DEFAULT_USER_AGENT : userAgent;
    }

    /**
     * The WAP gateway. A new address forgets the session.
     */
    public void setIpAddress(IpAddress ipAddress) {
        if (!ipAddress.equals(this.ipAddress)) sessionId = -1;
        this.ipAddress = ipAddress;
    }

    public synchronized WspReplyPacket get(String url) throws WtpProtocolException {
        openSession();
        try {
            return wspProtocol.get(ipAddress, url);
        } catch (WtpProtocolException e) {
            sessionId = -1;
            throw e;
        }
    }

    public synchronized WspReplyPacket post(String url, String contentType, byte[] body) throws WtpProtocolException {
        openSession();
        try {
            return wspProtocol.post(ipAddress, url, contentType, body);
        } catch (WtpProtocolException e) {
            sessionId = -1;
            throw e;
        }
    }

    private void openSession() throws WtpProtocolException {
        if (sessionId < 0) sessionId = wspProtocol.connect(ipAddress, userAgent);
    }

    /**
     * Sends Disconnect only while the IP interface is up, since sending would otherwise dial again.
     */
    public void close() {
        long sid = sessionId;
        sessionId = -1;
        if (sid < 0 || getIpProtocol().getNumberNetworkInterfaces() == 0) return;
        try {
            wspProtocol.disconnect(ipAddress, sid);
        } catch (Exception e) {
            logger.warn("Could not send WSP Disconnect", e);
        }
    }
}
