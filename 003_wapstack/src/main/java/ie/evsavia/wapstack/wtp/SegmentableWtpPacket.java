/*
 * Models the header of the Invoke and Result packet kinds that can be split into fragments.
 * parseByte0 decodes the first octet's continue flag, four-bit PDU type, group trailer,
 * transmission trailer and retransmitted bits, and parseTransactionId decodes the TID word.
 * writeByte0AndTid writes the same layout back, and senders and receivers use the trailer flags to
 * mark where a group and a whole message end.
 */
package ie.evsavia.wapstack.wtp;

import ie.evsavia.wapstack.util.ByteUtils;

import java.io.ByteArrayOutputStream;

/**
 * WTP packets that can be fragmented. Corresponding to
 * the following packet types:
 * <ul>
 * <li>Invoke
 * <li>Segmented Invoke
 * <li>Result
 * <li>Segmented Result
 * </ul>
 */
public class SegmentableWtpPacket extends WtpPacket {

    /**
     * These defaults make a new packet a whole, unfragmented message: it is not a group end but is
     * the transmission end, so isFragment stays false until a sender clears transmissionTrailer.
     */
    protected boolean groupTrailer = false;
    protected boolean transmissionTrailer = true;
    protected boolean retransmitted;

    public SegmentableWtpPacket(final int pduType) {
        super(pduType);
    }

    public boolean isGroupTrailer() {
        return groupTrailer;
    }

    public boolean isTransmissionTrailer() {
        return transmissionTrailer;
    }

    public boolean isRetransmitted() {
        return retransmitted;
    }

    public void setGroupTrailer(final boolean groupTrailer) {
        this.groupTrailer = groupTrailer;
    }

    public void setTransmissionTrailer(final boolean transmissionTrailer) {
        this.transmissionTrailer = transmissionTrailer;
    }

    public void setRetransmitted(final boolean retransmitted) {
        this.retransmitted = retransmitted;
    }

    /**
     * The top bit of the TID word is the response flag, so 0x8005 gives response true and TID 5.
     */
    protected void parseTransactionId(final byte[] bytes) {
        transactionId = ByteUtils.extractWord(bytes, 1);
        response = (0 != (transactionId & 0x8000));
        transactionId = transactionId & 0x7FFF;
    }

    /**
     * Example: first octet 0x8A gives continue true, PDU type 1, transmission trailer set, and
     * group trailer and retransmitted clear.
     */
    protected void parseByte0(final byte[] bytes) {
        final int first = (bytes[0] & 0xFF);
        pduType = 0xF & (first >> 3);
        continueFlag = (0 != (first & 0x80));
        groupTrailer = (0 != (first & 0x04));
        transmissionTrailer = (0 != (first & 0x02));
        retransmitted = (0 != (first & 0x01));
    }

    public boolean isFragment() {
        // Only the last packet of a message is a transmission trailer; a group trailer before it
        // is still a fragment.
        return ! transmissionTrailer;
    }

    protected void writeByte0AndTid(final ByteArrayOutputStream stream) {
        stream.write((continueFlag ? 0x80 : 0) | (pduType << 3) |
          (groupTrailer ? 4 : 0) |
          (transmissionTrailer ? 2 : 0) |
          (retransmitted ? 1 : 0));

        ByteUtils.writeWord(stream, (response ? 0x8000 : 0) | transactionId);
    }

	public int getSequenceNumber() {
		return 0;
	}

}
