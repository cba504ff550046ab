package ie.evsavia.wapstack.wsp;

import ie.evsavia.wapstack.wtp.WtpProtocolException;

import java.io.ByteArrayInputStream;

/**
 * S-MethodResult: the status as an HTTP code, the content type and the body; the other headers are
 * skipped.
 */
public class WspReplyPacket extends WspPacket {
    private final int status;
    private final String contentType;
    private final byte[] data;

    /**
     * Reads the PDU after its type octet.
     */
    WspReplyPacket(ByteArrayInputStream in) throws WtpProtocolException {
        int wspStatus = in.read();
        if (wspStatus < 0) throw new WtpProtocolException("Truncated WSP Reply");
        status = httpStatus(wspStatus);
        contentType = readContentType(new ByteArrayInputStream(readBytes(in, readUintvar(in))));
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

    public byte[] getData() {
        return data;
    }

    public String toString() {
        return "WspReplyPacket{status=" + status + ", contentType=" + contentType + ", " + data.length + " octets}";
    }
}
