/*
 * Checks the checksums written when IP and UDP packets are encoded against an independent plain
 * summation, and that the encoded packets parse back. The first test compares with a header whose
 * checksum is known, the second verifies UDP datagrams by summing a rebuilt pseudo header, and the
 * third expects parsing to fail once a header octet changes.
 */
package ie.evsavia.wapstack.ip;

import static org.junit.Assert.assertEquals;

import ie.evsavia.wapstack.ip.udp.UdpPacket;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The IP header and UDP checksums, for addresses on both sides of 128.0.0.0.
 */
public class ChecksumTest {

    private static byte[] encode(IpPacket packet) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        packet.writeTo(out);
        return out.toByteArray();
    }

    /** The internet checksum of data, summed the plain way. */
    private static int internetChecksum(byte[] data) {
        long sum = 0;
        for (int i = 0; i < data.length; i += 2) {
            sum += ((data[i] & 0xFF) << 8) + (i + 1 < data.length ? data[i + 1] & 0xFF : 0);
        }
        // Folds carries back into the low 16 bits; over data whose checksum field is already
        // correct the fold gives 0xFFFF, so the complement returned is 0.
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (int) (~sum & 0xFFFF);
    }

    @Test
    public void ipHeaderChecksumMatchesAWellKnownHeader() throws Exception {
        // 45 00 00 73 00 00 40 00 40 11 b8 61 c0 a8 00 01 c0 a8 00 c7
        IpPacket packet = new IpPacket();
        packet.setDontFragment(true);
        packet.setTtl(64);
        packet.setProtocol(17);
        packet.setSourceAddress(0xC0A80001);
        packet.setDestinationAddress(0xC0A800C7);
        // Total length 0x73 is 115 octets, so 95 data octets follow the 20-octet header.
        packet.setData(new byte[0x73 - 20]);
        byte[] bytes = encode(packet);
        assertEquals(0xB861, ((bytes[10] & 0xFF) << 8) | (bytes[11] & 0xFF));
        assertEquals(packet.getSourceAddress().getAddress(), new IpPacket(bytes).getSourceAddress().getAddress());
    }

    @Test
    public void udpChecksumCoversThePseudoHeader() throws Exception {
        // Each pair is source then destination; the later pairs include addresses with the top bit
        // set, which are negative as Java ints.
        int[][] addresses = {{0x0A000002, 0x0A000001}, {0xC0A80002, 0xD4810101}, {0x7F000002, 0xFFFFFFFE}};
        // Five octets make the UDP length 13, odd, so the last octet is summed as a zero-padded
        // word.
        byte[] payload = {0x0A, (byte) 0x81, 0x23, 0x02, (byte) 0xFF};
        for (int i = 0; i < addresses.length; i++) {
            UdpPacket udp = new UdpPacket(new IpAddress(addresses[i][0]), new IpAddress(addresses[i][1]), 9201, 9200, payload);
            byte[] ip = encode(udp.createIpPacket());
            byte[] udpBytes = new byte[ip.length - 20];
            System.arraycopy(ip, 20, udpBytes, 0, udpBytes.length);
            // pseudo header: source, destination, zero, protocol, UDP length; then the UDP datagram
            byte[] summed = new byte[12 + udpBytes.length];
            // Source and destination are octets 12 to 19 of the IP header; summed[8] stays zero.
            System.arraycopy(ip, 12, summed, 0, 8);
            summed[9] = 17;
            summed[10] = (byte) (udpBytes.length >> 8);
            summed[11] = (byte) udpBytes.length;
            System.arraycopy(udpBytes, 0, summed, 12, udpBytes.length);
            assertEquals("checksum over the datagram with its checksum in place", 0, internetChecksum(summed));
            assertEquals(9200, new UdpPacket(new IpPacket(ip)).getDestinationPort());
        }
    }

    @Test(expected = IpProtocolException.class)
    public void aCorruptedHeaderIsRejected() throws Exception {
        IpPacket packet = new IpPacket();
        packet.setProtocol(17);
        packet.setSourceAddress(0x0A000002);
        packet.setDestinationAddress(0x0A000001);
        packet.setData(new byte[4]);
        byte[] bytes = encode(packet);
        // Lowering the TTL octet without recomputing the checksum must make parsing throw.
        bytes[8]--;
        new IpPacket(bytes);
    }
}
