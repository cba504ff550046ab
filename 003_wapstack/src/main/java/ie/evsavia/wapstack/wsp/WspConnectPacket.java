package ie.evsavia.wapstack.wsp;

import java.io.ByteArrayOutputStream;

/**
 * S-Connect request: version 1.0, no SDU size limits, and the User-Agent and Accept headers of the
 * session.
 */
public class WspConnectPacket extends WspPacket {
    /**
     * Client-SDU-Size 0 and Server-SDU-Size 0: no limit either way (the default is 1400).
     */
    private static final byte[] CAPABILITIES = {0x02, (byte) 0x80, 0x00, 0x02, (byte) 0x81, 0x00};
    /**
     * Accept: application/vnd.wap.wmlc, text/vnd.wap.wml, * / *.
     */
    private static final byte[] ACCEPT = {(byte) 0x80, (byte) 0x94, (byte) 0x80, (byte) 0x88, (byte) 0x80, (byte) 0x80};
    private final String userAgent;

    public WspConnectPacket(String userAgent) {
        this.userAgent = userAgent;
    }

    public byte[] encode() {
        ByteArrayOutputStream headers = new ByteArrayOutputStream();
        headers.write(0xA9);
        writeText(headers, userAgent);
        headers.writeBytes(ACCEPT);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(CONNECT);
        out.write(0x10);
        writeUintvar(out, CAPABILITIES.length);
        writeUintvar(out, headers.size());
        out.writeBytes(CAPABILITIES);
        out.writeBytes(headers.toByteArray());
        return out.toByteArray();
    }

    public String toString() {
        return "WspConnectPacket{userAgent=" + userAgent + "}";
    }
}
