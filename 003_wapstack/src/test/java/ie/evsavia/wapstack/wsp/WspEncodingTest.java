/*
 * Checks WSP PDUs byte for byte: encoding of Get, Disconnect and Post with a well-known or a
 * textual content type, decoding of Reply and Connect Reply, and refusal of a reply that is cut
 * short.
 */
package ie.evsavia.wapstack.wsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ie.evsavia.wapstack.wtp.WtpProtocolException;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * Connection-oriented WSP PDUs as they go over WTP (WAP-230).
 */
public class WspEncodingTest {

    /**
     * Builds an expected PDU from fixed header octets followed by the default-charset bytes of the
     * ASCII tail.
     */
    private static byte[] concat(byte[] head, String tail) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(head);
        out.writeBytes(tail.getBytes());
        return out.toByteArray();
    }

    @Test
    public void getAndDisconnect() {
        assertArrayEquals(concat(new byte[] {0x40, 0x0B}, "http://a/b/"), new WspGetPacket("http://a/b/").encode());
        // the session id as a uintvar, most significant group first
        assertArrayEquals(new byte[] {0x05, (byte) 0x81, 0x00}, new WspDisconnectPacket(128).encode());
    }

    @Test
    public void postCarriesContentTypeAndBody() {
        byte[] body = new byte[200];
        // 0x60 is Post; the known content type goes as one octet with the top bit set (0xBE), so
        // the headers length is 1.
        byte[] pdu = new WspPostPacket("/m", "application/vnd.wap.mms-message", body).encode();
        // type, URI length, headers length (the content type alone), URI, content type, body
        assertArrayEquals(new byte[] {0x60, 0x02, 0x01, '/', 'm', (byte) 0xBE}, java.util.Arrays.copyOf(pdu, 6));
        // Six header octets plus the 200-octet body: the body carries no length of its own and
        // runs to the end of the PDU.
        assertEquals(6 + body.length, pdu.length);
        // An unknown content type goes as text with a NUL, so the headers length is its 9
        // characters plus the NUL, 0x0A.
        byte[] text = new WspPostPacket("/m", "x-my/type", new byte[0]).encode();
        assertArrayEquals(concat(new byte[] {0x60, 0x02, 0x0A, '/', 'm'}, "x-my/type\0"), text);
    }

    @Test
    public void repliesAreDecoded() throws Exception {
        // Reply 0x04 with status octet 0x20 read as 200; headers length 4 covers 03 83 81 EA, a
        // 3-octet content-type value starting with 0x83 for text/plain, and what follows is the
        // data.
        WspReplyPacket ok = (WspReplyPacket) WspPacket.decode(concat(new byte[] {0x04, 0x20, 0x04, 0x03, (byte) 0x83, (byte) 0x81, (byte) 0xEA}, "hi"));
        assertEquals(200, ok.getStatus());
        assertEquals("text/plain", ok.getContentType());
        assertEquals("hi", new String(ok.getData()));
        // Status octet 0x44 reads as 404; the textual content type with its NUL fills the whole
        // headers length 0x0A, leaving no data.
        WspReplyPacket missing = (WspReplyPacket) WspPacket.decode(concat(new byte[] {0x04, 0x44, 0x0A}, "text/html\0"));
        assertEquals(404, missing.getStatus());
        assertEquals("text/html", missing.getContentType());
        assertEquals(0, missing.getData().length);
        // Connect Reply 0x02 with session id uintvar 0x82 0x01, which is 2·128 + 1 = 257, followed
        // by zero capability and header lengths.
        WspConnectReplyPacket connected = (WspConnectReplyPacket) WspPacket.decode(new byte[] {0x02, (byte) 0x82, 0x01, 0x00, 0x00});
        assertEquals(257, connected.getSessionId());
    }

    @Test(expected = WtpProtocolException.class)
    public void aTruncatedReplyIsRefused() throws Exception {
        // The headers length 5 promises more octets than the single one that follows, so decoding
        // throws.
        WspPacket.decode(new byte[] {0x04, 0x20, 0x05, (byte) 0x94});
    }
}
