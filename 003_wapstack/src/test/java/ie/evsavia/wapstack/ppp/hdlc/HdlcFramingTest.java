package ie.evsavia.wapstack.ppp.hdlc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * RFC 1662 framing: FCS-16, escaping, and cutting a received stream into frames.
 */
public class HdlcFramingTest {

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    /** Feeds the octets and collects the frames the decoder gives. */
    private static byte[][] decode(HdlcFramingProtocol.Decoder decoder, byte[] stream) {
        java.util.List frames = new java.util.ArrayList();
        for (int i = 0; i < stream.length; i++) {
            byte[] frame = decoder.feed(stream[i] & 0xFF);
            if (frame != null) {
                frames.add(frame);
            }
        }
        return (byte[][]) frames.toArray(new byte[0][]);
    }

    @Test
    public void lcpConfigureRequestIsFramedAndEscaped() {
        assertArrayEquals(bytes(0x7E, 0xFF, 0x7D, 0x23, 0xC0, 0x21, 0x7D, 0x21, 0x7D, 0x21, 0x7D, 0x20, 0x7D, 0x24, 0xD1, 0xB5, 0x7E),
                HdlcFramingProtocol.encodeFrame(bytes(0xC0, 0x21, 0x01, 0x01, 0x00, 0x04)));
    }

    @Test
    public void receivedStreamIsCutIntoGoodFrames() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // the LF left after CONNECT, then the peer's Ack, then a frame with a flipped octet, then a 7E inside data
        stream.write(0x0A);
        stream.writeBytes(bytes(0x7E, 0xFF, 0x7D, 0x23, 0xC0, 0x21, 0x7D, 0x22, 0x7D, 0x21, 0x7D, 0x20, 0x7D, 0x24, 0x7D, 0x3C, 0x90, 0x7E));
        byte[] corrupted = HdlcFramingProtocol.encodeFrame(bytes(0xC0, 0x21, 0x09, 0x02, 0x00, 0x04));
        corrupted[5] ^= 0x01;
        stream.writeBytes(corrupted);
        byte[] withFlag = bytes(0x00, 0x21, 0x45, 0x7E, 0x7D, 0x13);
        stream.writeBytes(HdlcFramingProtocol.encodeFrame(withFlag));
        byte[][] frames = decode(new HdlcFramingProtocol.Decoder(), stream.toByteArray());
        assertEquals(2, frames.length);
        assertArrayEquals(bytes(0xC0, 0x21, 0x02, 0x01, 0x00, 0x04), frames[0]);
        assertArrayEquals(withFlag, frames[1]);
    }

    @Test
    public void abortedAndCompressedFrames() {
        HdlcFramingProtocol.Decoder decoder = new HdlcFramingProtocol.Decoder();
        byte[] frame = HdlcFramingProtocol.encodeFrame(bytes(0xC0, 0x21, 0x01, 0x01, 0x00, 0x04));
        // 7D 7E aborts the frame under way
        frame[frame.length - 2] = 0x7D;
        assertEquals(0, decode(decoder, frame).length);
        // no FF 03 and a one-octet protocol field: the protocol gets its leading zero back
        byte[] raw = bytes(0x21, 0x45, 0x00, 0, 0);
        int fcs = HdlcFramingProtocol.fcs(raw, 3) ^ 0xFFFF;
        byte[] compressed = bytes(0x7E, 0x21, 0x45, 0x7D, 0x20, fcs & 0xFF, fcs >> 8, 0x7E);
        byte[][] frames = decode(decoder, compressed);
        assertEquals(1, frames.length);
        assertArrayEquals(bytes(0x00, 0x21, 0x45, 0x00), frames[0]);
        assertNull(decoder.feed(0x7E));
    }
}
