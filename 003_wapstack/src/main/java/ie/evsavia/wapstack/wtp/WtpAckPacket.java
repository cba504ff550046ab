/*
 * Decodes and encodes the WTP Ack packet. The first octet carries the continue flag, PDU type,
 * TVE/TOK bit and retransmitted bit; the response flag and 15-bit TID follow, then optional TPI
 * bytes. SegmentedResultReceiver builds acks with addSequenceNumber, and SegmentedInvokeSender
 * reads that TPI back through WtpEncodingUtils.extractTpi.
 */
package ie.evsavia.wapstack.wtp;

import ie.evsavia.wapstack.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * WTP Acknowledgement packet.
 */
public class WtpAckPacket extends WtpPacket {
    /**
     * Whether this packet is a retransmission.
     */
    private boolean retransmitted;
    /**
     * TVE/TOK flag.
     */
    private boolean tVerifyOrOk;


    /**
     * The TPI code for a sequence number.
     */
    public static final int SEQNO_TPI_CODE = 3;

    /**
     * Decodes the given WTP packet data.
     * @param data The WTP packet data, including the initial octet.
     */
    public WtpAckPacket(final byte[] data) {
        super(PDU_TYPE_ACK);

        final int first = (data[0] & 0xFF);

        pduType = 0xF & (first >> 3);
        continueFlag = (0 != (first & 0x80));
        tVerifyOrOk = (0 != (first & 0x4));
        retransmitted = (0 != (first & 0x1));

        transactionId = ByteUtils.extractWord(data, 1);
        response = (0 != (transactionId & 0x8000));

        transactionId = transactionId & 0x7FFF;

        // Octets after the three-octet header are kept as data, where handleAck looks for the
        // sequence-number TPI.
        this.data = ByteUtils.subarray(data, 3);
    }

    public WtpAckPacket() {
        super(PDU_TYPE_ACK);
    }

    void writePacketDataTo(final ByteArrayOutputStream stream) throws IOException {
        stream.write((continueFlag ? 0x80 : 0) | (pduType << 3) |
                          (tVerifyOrOk ? 4 : 0) |
                          (retransmitted ? 1 : 0));

        ByteUtils.writeWord(stream, (response ? 0x8000 : 0) | transactionId);

        if (data != null) {
            stream.write(data);
        }
    }

    public String toString() {
        return super.toString() + " ::: WtpAckPacket{" +
            "retransmitted=" + retransmitted +
            ", response=" + response +
            ", tVerifyOrOk=" + tVerifyOrOk +
            "}";
    }

    /**
     * Traced through extractTpi, 0x19 gives TPI type 3 (SEQNO_TPI_CODE) with a one-octet length.
     * The value keeps only the low eight bits of seqNo, and setData replaces any earlier TPI.
     */
    public void addSequenceNumber(final int seqNo) {
        setContinueFlag(true);

        final byte[] bytes = new byte[2];

        bytes[0] = (byte)0x19;

        bytes[1] = (byte)seqNo;

        setData(bytes);
    }
}
