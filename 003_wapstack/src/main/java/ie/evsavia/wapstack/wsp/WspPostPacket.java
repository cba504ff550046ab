/*
 * Encodes a POST method PDU: the type octet, uintvars for the URI and header lengths, the UTF-8
 * URI, the content type header, then the body.
 */
package ie.evsavia.wapstack.wsp;

import java.io.ByteArrayOutputStream;

/**
 * S-MethodInvoke POST: the URI, the content type as the only header, and the body.
 */
public class WspPostPacket extends WspPacket {
    private final String uri;
    private final String contentType;
    private final byte[] data;

    public WspPostPacket(String uri, String contentType, byte[] data) {
        this.uri = uri;
        this.contentType = contentType;
        // A null body is sent as empty, which also keeps toString able to report its length.
        this.data = data == null ? new byte[0] : data;
    }

    public byte[] encode() {
        byte[] u = bytes(uri);
        ByteArrayOutputStream headers = new ByteArrayOutputStream();
        writeContentType(headers, contentType);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(POST);
        writeUintvar(out, u.length);
        writeUintvar(out, headers.size());
        out.writeBytes(u);
        out.writeBytes(headers.toByteArray());
        // The body has no length field of its own; it runs to the end of the PDU.
        out.writeBytes(data);
        return out.toByteArray();
    }

    public String toString() {
        return "WspPostPacket{uri=" + uri + ", contentType=" + contentType + ", " + data.length + " octets}";
    }
}
