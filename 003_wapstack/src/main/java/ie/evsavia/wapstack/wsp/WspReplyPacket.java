package ie.evsavia.wapstack.wsp;

import ie.evsavia.wapstack.wtp.WtpProtocolException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * S-MethodResult: the status as an HTTP code, the content type, the other headers still WSP-encoded,
 * and the body.
 */
public class WspReplyPacket extends WspPacket {
    private final int status;
    private final String contentType;
    private final byte[] headers;
    private final byte[] data;

    public WspReplyPacket(int status, String contentType, byte[] headers, byte[] data) {
        this.status = status;
        this.contentType = contentType;
        this.headers = headers == null ? new byte[0] : headers;
        this.data = data == null ? new byte[0] : data;
    }

    /**
     * Reads the PDU after its type octet.
     */
    WspReplyPacket(ByteArrayInputStream in) throws WtpProtocolException {
        int wspStatus = in.read();
        if (wspStatus < 0) throw new WtpProtocolException("Truncated WSP Reply");
        status = httpStatus(wspStatus);
        ByteArrayInputStream h = new ByteArrayInputStream(readBytes(in, readUintvar(in)));
        contentType = readContentType(h);
        headers = h.readAllBytes();
        data = in.readAllBytes();
    }

    /**
     * WSP status (Table 36) to HTTP: 0x10-0x37 are 1xx-3xx by nibble, 0x40-0x51 are 400-417, 0x60-0x65
     * are 500-505.
     */
    static int httpStatus(int wspStatus) {
        if (wspStatus >= 0x60) return 500 + wspStatus - 0x60;
        if (wspStatus >= 0x40) return 400 + wspStatus - 0x40;
        return (wspStatus >> 4) * 100 + (wspStatus & 0x0F);
    }

    static int wspStatus(int httpStatus) {
        int n = httpStatus % 100;
        switch (httpStatus / 100) {
            case 4:
                return 0x40 + n;
            case 5:
                return 0x60 + n;
            default:
                return httpStatus / 100 * 16 + n;
        }
    }

    /**
     * The HTTP status code, e.g. 200 or 404.
     */
    public int getStatus() {
        return status;
    }

    /**
     * The media type without parameters, or null when the reply has none.
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * The WSP-encoded headers after the content type.
     */
    public byte[] getHeaders() {
        return headers;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] encode() {
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        if (contentType != null) writeContentType(h, contentType);
        h.writeBytes(headers);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(REPLY);
        out.write(wspStatus(status));
        writeUintvar(out, h.size());
        out.writeBytes(h.toByteArray());
        out.writeBytes(data);
        return out.toByteArray();
    }

    public String toString() {
        return "WspReplyPacket{status=" + status + ", contentType=" + contentType + ", " + data.length + " octets}";
    }
}
