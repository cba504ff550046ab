package ie.evsavia.wapstack.wtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ie.evsavia.wapstack.ip.IpAddress;
import ie.evsavia.wapstack.ip.udp.UdpPacket;
import ie.evsavia.wapstack.ip.udp.UdpProtocol;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * WTP transactions (WAP-224) over a UDP layer that records what is sent: acknowledgement of an
 * invoke, reassembly of a segmented result, and the invoke PDU.
 */
public class WtpTransactionTest {

    private final List sent = new ArrayList();
    private final WtpProtocol wtp = new WtpProtocol(new UdpProtocol(null) {
        public void initialise() {
        }

        public void sendPacket(UdpPacket packet) {
            sent.add(packet.getData());
        }

        public int getMaxPacketSize() {
            return 1400;
        }
    });

    @After
    public void shutdown() {
        wtp.shutdown();
    }

    private WtpTransaction invoke() throws Exception {
        return wtp.invoke(new IpAddress(127, 0, 0, 1), 9201, new byte[] {0x40, 0x00});
    }

    /** A packet from the responder: octet 0, the transaction id with the response flag, then the rest. */
    private void receive(WtpTransaction transaction, int octet0, byte[] rest) throws Exception {
        byte[] packet = new byte[3 + rest.length];
        packet[0] = (byte) octet0;
        packet[1] = (byte) (0x80 | transaction.getTransactionId() >> 8);
        packet[2] = (byte) transaction.getTransactionId();
        System.arraycopy(rest, 0, packet, 3, rest.length);
        wtp.handleWtpPacket(WtpPacket.decode(packet));
    }

    private byte[] lastSent() {
        return (byte[]) sent.get(sent.size() - 1);
    }

    @Test
    public void ackWithoutSequenceNumberAcknowledgesASingleInvoke() throws Exception {
        WtpTransaction transaction = invoke();
        assertEquals(1, sent.size());
        receive(transaction, 0x18, new byte[0]);
        assertTrue(transaction.isInvokeSendAcked());
        assertEquals("the invoke is not sent again", 1, sent.size());
    }

    @Test
    public void resultInGroupsOfOnePacketIsAckedAndDeliveredOnce() throws Exception {
        WtpTransaction transaction = invoke();
        // Result, group trailer: the first segment, a group of its own
        receive(transaction, 0x14, new byte[] {'a', 'b'});
        assertNull(transaction.getResponse());
        assertArrayEquals(new byte[] {0x19, 0}, WtpPacket.decode(lastSent()).getData());
        // Segmented Result 1, transmission trailer
        receive(transaction, 0x32, new byte[] {1, 'c', 'd'});
        assertArrayEquals(new byte[] {0x19, 1}, WtpPacket.decode(lastSent()).getData());
        WtpResultPacket response = transaction.getResponse();
        assertArrayEquals("abcd".getBytes(), response.getData());
        // the trailer again, retransmitted: acked again, not delivered again
        int sentBefore = sent.size();
        receive(transaction, 0x33, new byte[] {1, 'c', 'd'});
        assertEquals(sentBefore + 1, sent.size());
        assertSame(response, transaction.getResponse());
    }

    @Test
    public void invokePdu() throws Exception {
        // with no content, only the header: invoke, transmission trailer
        assertArrayEquals(new byte[] {0x0A, 0, 0, 0}, new WtpInvokePacket().encode());
        // a group trailer without the transmission trailer ends a group, not the message
        assertTrue(WtpPacket.decode(new byte[] {0x0C, 0, 5, 0x02, 'x'}).isFragment());
    }
}
