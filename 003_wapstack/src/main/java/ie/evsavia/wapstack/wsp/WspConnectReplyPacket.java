package ie.evsavia.wapstack.wsp;

/**
 * S-Connect confirmation. Only the server session id is kept; capabilities and headers are ignored.
 */
public class WspConnectReplyPacket extends WspPacket {
    private final long sessionId;

    public WspConnectReplyPacket(long sessionId) {
        this.sessionId = sessionId;
    }

    public long getSessionId() {
        return sessionId;
    }

    public String toString() {
        return "WspConnectReplyPacket{sessionId=" + sessionId + "}";
    }
}
