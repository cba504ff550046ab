/*
 * S-Disconnect PDU: the type octet followed by the session id as a uintvar; decode builds one from
 * a Disconnect received from the gateway, and encode writes the one the client sends.
 */
package ie.evsavia.wapstack.wsp;

import java.io.ByteArrayOutputStream;

/**
 * S-Disconnect of a session, sent as a WTP class 0 invoke.
 */
public class WspDisconnectPacket extends WspPacket {
    private final long sessionId;

    public WspDisconnectPacket(long sessionId) {
        this.sessionId = sessionId;
    }

    public byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(DISCONNECT);
        writeUintvar(out, sessionId);
        return out.toByteArray();
    }

    public String toString() {
        return "WspDisconnectPacket{sessionId=" + sessionId + "}";
    }
}
