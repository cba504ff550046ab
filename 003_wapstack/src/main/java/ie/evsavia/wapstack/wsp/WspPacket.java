/*
 * Shared base of the WSP PDUs: each subclass holds one PDU and encodes it for sending, while the
 * static decode reads a received PDU's type octet and hands the rest of the stream to the matching
 * subclass. Lengths and session ids are uintvars and strings UTF-8; content types go through one
 * table of well-known values both ways, so a type written by writeContentType is read back by
 * readContentType in the table's spelling.
 */
package ie.evsavia.wapstack.wsp;

import ie.evsavia.wapstack.wtp.WtpProtocolException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A connection-oriented WSP PDU (WAP-230), carried in WTP without a TID octet, with the encoding
 * helpers the PDUs share.
 */
public abstract class WspPacket {
    static final int CONNECT = 0x01;
    static final int CONNECT_REPLY = 0x02;
    static final int REPLY = 0x04;
    static final int DISCONNECT = 0x05;
    static final int GET = 0x40;
    static final int POST = 0x60;

    /**
     * Well-known content types, indexed by their WSP short-integer value (Table 40, 0x00 to 0x3E).
     */
    private static final String[] CONTENT_TYPES = ("*/* text/* text/html text/plain text/x-hdml text/x-ttml"
            + " text/x-vcalendar text/x-vcard text/vnd.wap.wml text/vnd.wap.wmlscript text/vnd.wap.wta-event"
            + " multipart/* multipart/mixed multipart/form-data multipart/byteranges multipart/alternative"
            + " application/* application/java-vm application/x-www-form-urlencoded application/x-hdmlc"
            + " application/vnd.wap.wmlc application/vnd.wap.wmlscriptc application/vnd.wap.wta-eventc"
            + " application/vnd.wap.uaprof application/vnd.wap.wtls-ca-certificate"
            + " application/vnd.wap.wtls-user-certificate application/x-x509-ca-cert application/x-x509-user-cert"
            + " image/* image/gif image/jpeg image/tiff image/png image/vnd.wap.wbmp application/vnd.wap.multipart.*"
            + " application/vnd.wap.multipart.mixed application/vnd.wap.multipart.form-data"
            + " application/vnd.wap.multipart.byteranges application/vnd.wap.multipart.alternative application/xml"
            + " text/xml application/vnd.wap.wbxml application/x-x968-cross-cert application/x-x968-ca-cert"
            + " application/x-x968-user-cert text/vnd.wap.si application/vnd.wap.sic text/vnd.wap.sl"
            + " application/vnd.wap.slc text/vnd.wap.co application/vnd.wap.coc application/vnd.wap.multipart.related"
            + " application/vnd.wap.sia text/vnd.wap.connectivity-xml application/vnd.wap.connectivity-wbxml"
            + " application/pkcs7-mime application/vnd.wap.hashed-certificate application/vnd.wap.signed-certificate"
            + " application/vnd.wap.cert-response application/xhtml+xml application/wml+xml text/css"
            + " application/vnd.wap.mms-message").split(" ");

    /**
     * The PDU as sent in the WTP Invoke; the PDUs a client only receives have none.
     */
    public byte[] encode() {
        // Receive-only PDUs such as WspConnectReplyPacket and WspReplyPacket keep this and fail if
        // asked to encode.
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is only received");
    }

    /**
     * Decodes the PDUs a client receives: ConnectReply, Reply and Disconnect.
     */
    public static WspPacket decode(byte[] pdu) throws WtpProtocolException {
        // A null or empty PDU reads type -1 and falls to the default branch.
        ByteArrayInputStream in = new ByteArrayInputStream(pdu == null ? new byte[0] : pdu);
        int type = in.read();
        switch (type) {
            case CONNECT_REPLY:
                return new WspConnectReplyPacket(readUintvar(in));
            case REPLY:
                return new WspReplyPacket(in);
            case DISCONNECT:
                // A Disconnect from the gateway comes back as a packet, not an error; a caller
                // expecting another type rejects it.
                return new WspDisconnectPacket(readUintvar(in));
            default:
                throw new WtpProtocolException("Unsupported WSP PDU type " + type);
        }
    }

    /**
     * 7 bits per octet, most significant first, 0x80 on all but the last.
     */
    public static void writeUintvar(ByteArrayOutputStream out, long value) {
        // Finds the highest 7-bit group holding a set bit, then writes groups from there down;
        // e.g. 300 gives shift 7, so 0x82 then 0x2C, and 0 gives the single octet 0x00.
        int shift = 0;
        while ((value >>> (shift + 7)) != 0) shift += 7;
        for (; shift > 0; shift -= 7) out.write((int) (value >>> shift) & 0x7F | 0x80);
        out.write((int) value & 0x7F);
    }

    static long readUintvar(ByteArrayInputStream in) throws WtpProtocolException {
        long value = 0;
        // Reads at most five octets, 35 bits, which covers a 32-bit value; a sixth continuation
        // octet is rejected. Reading 0x82 0x2C gives 2 << 7 | 0x2C = 300.
        for (int i = 0; i < 5; i++) {
            int b = in.read();
            if (b < 0) throw new WtpProtocolException("Truncated WSP PDU");
            value = value << 7 | b & 0x7F;
            if ((b & 0x80) == 0) return value;
        }
        throw new WtpProtocolException("Invalid uintvar in WSP PDU");
    }

    static byte[] readBytes(ByteArrayInputStream in, long length) throws WtpProtocolException {
        // The length is checked against the octets left, so a bad length field throws instead of
        // reading short, and the int cast below stays in range.
        if (length > in.available()) throw new WtpProtocolException("Truncated WSP PDU");
        byte[] bytes = new byte[(int) length];
        in.read(bytes, 0, bytes.length);
        return bytes;
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Text-string: quoted with 0x7F when it starts with an octet above 0x7F, NUL-terminated.
     */
    public static void writeText(ByteArrayOutputStream out, String s) {
        byte[] b = bytes(s);
        if (b.length > 0 && (b[0] & 0x80) != 0) out.write(0x7F);
        out.writeBytes(b);
        out.write(0);
    }

    /**
     * A well-known type as its short integer, any other as text.
     */
    static void writeContentType(ByteArrayOutputStream out, String contentType) {
        for (int i = 0; i < CONTENT_TYPES.length; i++) {
            // Matched by case-insensitive name after trimming; e.g. application/vnd.wap.wmlc sits
            // at index 0x14 and is written as 0x94.
            if (CONTENT_TYPES[i].equalsIgnoreCase(contentType.trim())) {
                out.write(0x80 | i);
                return;
            }
        }
        writeText(out, contentType);
    }

    /**
     * Reads a short-integer, text or value-length content type; parameters are skipped. Null when
     * there is none.
     */
    static String readContentType(ByteArrayInputStream in) throws WtpProtocolException {
        int b = in.read();
        // Octets 0x00 to 0x1E are the value length itself and 0x1F announces a uintvar length; the
        // value is cut into its own stream, so parameters after the media type are left unread.
        if (b >= 0 && b < 0x20) {
            in = new ByteArrayInputStream(readBytes(in, b == 0x1F ? readUintvar(in) : b));
            b = in.read();
        }
        // Reached on an empty header block or a zero value length.
        if (b < 0) return null;
        if (b < 0x80) {
            StringBuffer s = new StringBuffer();
            // Skips the 0x7F quote and stops at the NUL or the end of the value; each octet
            // becomes one char.
            for (int c = b == 0x7F ? in.read() : b; c > 0; c = in.read()) s.append((char) c);
            return s.toString();
        }
        b &= 0x7F;
        // A short integer outside the table comes back as its octet in hex, e.g. 0xff.
        return b < CONTENT_TYPES.length ? CONTENT_TYPES[b] : "0x" + Integer.toHexString(b | 0x80);
    }
}
