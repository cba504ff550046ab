/*
 * Encodes a GET method PDU: the type octet, the UTF-8 length of the URI as a uintvar, then the URI
 * with no terminator, e.g. a nine-octet URI gives 0x40 0x09 and its nine octets.
 */
package ie.evsavia.wapstack.wsp;

import java.io.ByteArrayOutputStream;

/**
 * S-MethodInvoke GET, with no headers beyond those of the session.
 */
public class WspGetPacket extends WspPacket {
    private final String uri;

    public WspGetPacket(String uri) {
        this.uri = uri;
    }

    public byte[] encode() {
        byte[] u = bytes(uri);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(GET);
        writeUintvar(out, u.length);
        out.writeBytes(u);
        return out.toByteArray();
    }

    public String toString() {
        return "WspGetPacket{uri=" + uri + "}";
    }
}
