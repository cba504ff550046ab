package ie.evsavia.wapstack.wsp;

import java.io.ByteArrayOutputStream;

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

    public byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(CONNECT_REPLY);
        writeUintvar(out, sessionId);
        out.write(0);
        out.write(0);
        return out.toByteArray();
    }

    public String toString() {
        return "WspConnectReplyPacket{sessionId=" + sessionId + "}";
    }
}
